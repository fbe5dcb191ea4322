/*
 * Stand-in for the Baidu location SDK: one located place. Member names are kept as the app calls
 * them: d() latitude, e() longitude, h() coordinate type, i() accuracy radius in metres,
 * l() the result type (161 located, 62 no fix), p() province, q() city, r() district, s() street.
 */
package com.baidu.location;

public class BDLocation {
    public static final int TYPE_NET_LOCATION = 161;
    public static final int TYPE_CRITERIA_EXCEPTION = 62;

    private final int locType;
    private double latitude;
    private double longitude;
    private float radius;
    private String coorType;
    private String province;
    private String city;
    private String district;
    private String street;

    BDLocation(int locType) {
        this.locType = locType;
    }

    BDLocation(double latitude, double longitude, float radius, String coorType, String province, String city,
               String district, String street) {
        this(TYPE_NET_LOCATION);
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.coorType = coorType;
        this.province = province;
        this.city = city;
        this.district = district;
        this.street = street;
    }

    public double d() {
        return latitude;
    }

    public double e() {
        return longitude;
    }

    public String h() {
        return coorType;
    }

    public float i() {
        return radius;
    }

    public int l() {
        return locType;
    }

    public String p() {
        return province;
    }

    public String q() {
        return city;
    }

    public String r() {
        return district;
    }

    public String s() {
        return street;
    }
}
