/*
 * Serializable bean holding one exam statistics entry: a score, a bytimes count, a creation
 * timestamp, a unit, a count type code and a car type string. Each field is read and written
 * through a plain getter and setter with no validation, so any value, including null for carType,
 * is stored as given.
 */
package com.zenranix.jiakao.android.practice_statistics.data;

import java.io.Serializable;

public class ExamStatisticsData implements Serializable {
    private int score;
    private int bytimes;
    private long createTime;

    private int unit;
    /**
     * countType is a plain int, and nothing in this class links it to the CountType enum or limits
     * its range.
     */
    private int countType;

    private String carType;

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getBytimes() {
        return bytimes;
    }

    public void setBytimes(int bytimes) {
        this.bytimes = bytimes;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public int getCountType() {
        return countType;
    }

    public void setCountType(int countType) {
        this.countType = countType;
    }

    public String getCarType() {
        return carType;
    }

    public void setCarType(String carType) {
        this.carType = carType;
    }
}
