// Stand-in for the Baidu location SDK: the listener a LocationClient reports fixes to.
package com.baidu.location;

public interface BDLocationListener {

    /**
     * Called on the main thread with each fix, including a failed one (see BDLocation.getLocType).
     */
    void onReceiveLocation(BDLocation location);
}
