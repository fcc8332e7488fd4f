package com.priritra.hongchang;

import com.facebook.soloader.SoLoader;

/**
 * The host's side of what a device gives: Robolectric has no native library folder, so SoLoader
 * runs in test mode before Fresco starts.
 */
public class TestHCApplication extends HCApplication {

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
