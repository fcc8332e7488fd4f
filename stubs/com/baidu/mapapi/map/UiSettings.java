// Stand-in for the Baidu map SDK: the map's gesture switches. The stand-in map only pans on a drag,
// it never rotates or tilts, so these switches change nothing.
package com.baidu.mapapi.map;

public class UiSettings {

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setOverlookingGesturesEnabled(boolean enabled) {
    }
}
