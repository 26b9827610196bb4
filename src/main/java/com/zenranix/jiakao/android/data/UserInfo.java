/*
 * Public-field holder for a user's profile: token, personal details, contact data, and subject and
 * car style stored as strings.
 */
package com.zenranix.jiakao.android.data;

public class UserInfo {
    public String authToken;
    public String name;
    public String gender;
    public String birthday;
    public String birthdayMissing;
    public String avatar;
    public String address;
    public String city;
    public String signature;
    public String email;
    public String phone;
    public String kemuStyle;
    public String carStyle;
}
