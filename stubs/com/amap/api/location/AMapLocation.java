/*
 * Stand-in for AMap's location result (com.amap.api.location.AMapLocation), whose SDK no registry
 * serves. Like AMap's, it is an android.location.Location plus an error code (0 success, 12 no
 * location provider on or no permission, 13 no fix to be had) and the address of the fix, each
 * address part "" when unknown.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    private int errorCode;
    private String errorInfo = "success";
    private String province = "";
    private String city = "";
    private String district = "";
    private String street = "";
    private String streetNum = "";

    public AMapLocation(String provider) {
        super(provider);
    }

    public AMapLocation(Location location) {
        super(location);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getStreetNum() {
        return streetNum;
    }

    void setError(int code, String info) {
        errorCode = code;
        errorInfo = info;
    }

    void setAddress(String province, String city, String district, String street, String streetNum) {
        this.province = nonNull(province);
        this.city = nonNull(city);
        this.district = nonNull(district);
        this.street = nonNull(street);
        this.streetNum = nonNull(streetNum);
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
