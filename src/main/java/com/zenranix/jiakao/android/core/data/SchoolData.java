/*
 * Carries one driving school's province, city and school identity between screens as a Parcelable.
 * writeToParcel and the Parcel constructor must handle the six fields in the same order,
 * provinceName through schoolId, or values are read back into the wrong fields.
 */
package com.zenranix.jiakao.android.core.data;

import android.os.Parcel;
import android.os.Parcelable;

public class SchoolData implements Parcelable {
    public String provinceName;
    public String cityName;
    public String cityCode;
    public String schoolName;
    public String schoolCode;
    public int schoolId;

    public SchoolData() {
    }

    /**
     * Name-only entry: schoolId is set to -1 and schoolCode to an empty string rather than left
     * null, while the province and city fields stay null.
     */
    public SchoolData(String schoolName) {
        this.schoolName = schoolName;
        this.schoolId = -1;
        this.schoolCode = "";
    }

    public SchoolData(String provinceName, String cityName, String cityCode, String schoolName, String schoolCode, int schoolId) {
        this.provinceName = provinceName;
        this.cityName = cityName;
        this.cityCode = cityCode;
        this.schoolName = schoolName;
        this.schoolCode = schoolCode;
        this.schoolId = schoolId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the parcel layout, and the Parcel constructor reads it back in
        // exactly this sequence; adding a field means changing both places together.
        dest.writeString(this.provinceName);
        dest.writeString(this.cityName);
        dest.writeString(this.cityCode);
        dest.writeString(this.schoolName);
        dest.writeString(this.schoolCode);
        dest.writeInt(this.schoolId);
    }

    /**
     * Android uses this to rebuild instances, for example when SelectCity reads the "school" extra
     * with getParcelableExtra.
     */
    public static final Parcelable.Creator<SchoolData> CREATOR = new Parcelable.Creator<SchoolData>() {

        @Override
        public SchoolData createFromParcel(Parcel source) {
            return new SchoolData(source);
        }

        @Override
        public SchoolData[] newArray(int size) {
            return new SchoolData[size];
        }

    };

    protected SchoolData(Parcel source) {
        this.provinceName = source.readString();
        this.cityName = source.readString();
        this.cityCode = source.readString();
        this.schoolName = source.readString();
        this.schoolCode = source.readString();
        this.schoolId = source.readInt();
    }


}
