// Stand-in for the Baidu location SDK: one fix as reported by the stand-in LocationClient.
package com.baidu.location;

public class BDLocation {

    /** A fix from the network (here: the stub.location setting). */
    public static final int TypeNetWorkLocation = 161;
    /** No fix: nothing to locate by. Latitude and longitude are then 0 and city and address null. */
    public static final int TypeCriteriaException = 62;

    int locType = TypeCriteriaException;
    double latitude, longitude;
    String city, addrStr;

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Null unless the client's option asked for the address. */
    public String getCity() {
        return city;
    }

    /** Null unless the client's option asked for the address. */
    public String getAddrStr() {
        return addrStr;
    }

    /** Accuracy in metres: the setting gives an exact point, so 0. */
    public float getRadius() {
        return 0;
    }
}
