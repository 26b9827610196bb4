/*
 * Wraps a list of questions so the whole list can cross a Parcel. Each question's fields are
 * written inline by Question.writeToParcel, with no per-item header.
 */
package com.zenranix.jiakao.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * @Title QuestionDataList.java
 * @Package com.zenranix.jiakao.android.data
 * @Description 题目数据集合对象
 */
public class QuestionDataList implements Parcelable {
    List<Question> dataList;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (dataList == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(dataList.size());
            for (Question question : dataList) {
                question.writeToParcel(dest, flags);
            }
        }
    }

    public static final Creator<QuestionDataList> CREATOR = new Creator<QuestionDataList>() {

        @Override
        public QuestionDataList createFromParcel(Parcel source) {
            return new QuestionDataList(source);
        }

        @Override
        public QuestionDataList[] newArray(int size) {
            return new QuestionDataList[size];
        }
    };

    /**
     * Rebuilds that many questions straight from the parcel through Question(Parcel). A count of
     * -1 leaves dataList null, and a count of 0 gives an empty list.
     */
    public QuestionDataList(Parcel in) {
        int size = in.readInt();
        if (size > -1) {
            dataList = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                Question question = new Question(in);
                dataList.add(question);
            }
        }
    }

    /**
     * The given list is kept itself, and getQuestionList returns that same reference.
     */
    public QuestionDataList(List<Question> dataList) {
        this.dataList = dataList;
    }

    public List<Question> getQuestionList() {
        return dataList;
    }
}
