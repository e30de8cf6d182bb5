/*
 * This is one stored account, the row shape that DBHelper saves and reads back.
 */
package com.sollarix.csdk.bean;

/**
 * An account as stored on this device. userType 1 marks a guest account with a generated
 * password; third marks an account of another gateway.
 */
public class UserBean {
    /**
     * The key of the user table. Saving a bean with an existing uid replaces that row.
     */
    private long uid;
    private String token;
    private String uName;
    private String pwd;
    private String phone;
    private int age;
    /**
     * Queries sort by this, descending, so the highest value counts as the last login.
     */
    private long lastLoginTime;
    private int userType;
    /**
     * Stored as 1 or 0 and read back as true only for 1.
     */
    private boolean third;

    public long getUId() {
        return uid;
    }

    public void setUId(long uid) {
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUName() {
        return uName;
    }

    public void setUName(String uName) {
        this.uName = uName;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getPhoneNum() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public long getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(long lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public boolean isThird() {
        return third;
    }

    public void setThird(boolean third) {
        this.third = third;
    }
}
