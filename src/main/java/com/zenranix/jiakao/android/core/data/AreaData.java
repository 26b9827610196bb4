/*
 * Carries one area row between screens as a Parcelable: writeToParcel flattens the fields, and the
 * Parcel constructor, reached through CREATOR, reads them back in the same order.
 */
package com.zenranix.jiakao.android.core.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A province, city or district row of the area database; passed between the city and school
 * screens as a Parcelable extra.
 */
public class AreaData implements Parcelable {
    public String name;
    public String code;
    public String pinyin;
    public String firstLetter;
    public String parentCode;
    public boolean isMunicipality;
    public boolean isAdministeredCounty;

    public AreaData(String name) {
        this.name = name;
    }

    public AreaData(String name, String code) {
        this.name = name;
        this.code = code;
    }

    /**
     * Reads must follow writeToParcel field by field; swapping two reads, say code and pinyin,
     * would swap their values without any error.
     */
    protected AreaData(Parcel source) {
        this.name = source.readString();
        this.code = source.readString();
        this.pinyin = source.readString();
        this.firstLetter = source.readString();
        this.parentCode = source.readString();
        // Booleans travel as ints: they are written as 1 or 0, and any value but 1 reads back as
        // false.
        this.isMunicipality = source.readInt() == 1;
        this.isAdministeredCounty = source.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.code);
        dest.writeString(this.pinyin);
        dest.writeString(this.firstLetter);
        dest.writeString(this.parentCode);
        dest.writeInt(this.isMunicipality ? 1 : 0);
        dest.writeInt(this.isAdministeredCounty ? 1 : 0);
    }

    /**
     * Android finds this static field by name to rebuild an AreaData from a Parcel; newArray
     * supplies typed arrays.
     */
    public static final Parcelable.Creator<AreaData> CREATOR = new Parcelable.Creator<AreaData>() {

        @Override
        public AreaData createFromParcel(Parcel source) {
            return new AreaData(source);
        }

        @Override
        public AreaData[] newArray(int size) {
            return new AreaData[size];
        }
    };
}
