/*
 * Stand-in for the Baidu location SDK: one located place. The radius is the accuracy in metres; the
 * result type is TypeNetWorkLocation (161) when located, TypeCriteriaException (62) with no fix.
 */
package com.baidu.location;

public class BDLocation {
    public static final int TypeNetWorkLocation = 161;
    public static final int TypeCriteriaException = 62;

    private final int locType;
    private double latitude;
    private double longitude;
    private float radius;
    private String coorType;
    private String province;
    private String city;
    private String district;
    private String street;

    /**
     * Package-private with no setters, unlike Baidu's BDLocation, which has a public constructor
     * and setters.
     */
    BDLocation(int locType) {
        this.locType = locType;
    }

    BDLocation(double latitude, double longitude, float radius, String coorType, String province, String city,
               String district, String street) {
        this(TypeNetWorkLocation);
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.coorType = coorType;
        this.province = province;
        this.city = city;
        this.district = district;
        this.street = street;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public String getCoorType() {
        return coorType;
    }

    public int getLocType() {
        return locType;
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
}
