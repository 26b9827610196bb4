/*
 * Entity for a VIP user that extends IdEntity and adds subject and car style, a pledge type, a
 * nickname, an avatar and a pledge pass time. Apart from the static counter, each field has a
 * plain getter and setter with no checks.
 */
package com.zenranix.jiakao.android.data;

import cn.mucang.android.core.db.IdEntity;

public class VIPUser extends IdEntity {

    /**
     * Static, so one value is shared by every instance in the process. Nothing in this class reads
     * or changes it.
     */
    public static int count;

    private String kemuStyle;
    private String carStyle;
    private int pledgeType;
    private String nickname;
    private String avatar;
    /**
     * Stored as a long, and no unit or epoch is set here.
     */
    private long pledgePassTime;

    public String getKemuStyle() {
        return kemuStyle;
    }

    public void setKemuStyle(String kemuStyle) {
        this.kemuStyle = kemuStyle;
    }

    public String getCarStyle() {
        return carStyle;
    }

    public void setCarStyle(String carStyle) {
        this.carStyle = carStyle;
    }

    public int getPledgeType() {
        return pledgeType;
    }

    public void setPledgeType(int pledgeType) {
        this.pledgeType = pledgeType;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public long getPledgePassTime() {
        return pledgePassTime;
    }

    public void setPledgePassTime(long pledgePassTime) {
        this.pledgePassTime = pledgePassTime;
    }
}
