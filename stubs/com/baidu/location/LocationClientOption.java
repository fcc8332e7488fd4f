// Stand-in for the Baidu location SDK: the options of a LocationClient.
package com.baidu.location;

public class LocationClientOption {

    boolean isNeedAddress;

    /** With true, fixes carry the city and address; otherwise both are null. */
    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }
}
