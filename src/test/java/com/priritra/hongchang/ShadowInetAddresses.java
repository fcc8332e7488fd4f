package com.priritra.hongchang;

import android.net.InetAddresses;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's side of what a device gives: Robolectric answers isNumericAddress by resolving the name, so
 * "localhost" counts as numeric there; a device answers false for any host name.
 */
@Implements(InetAddresses.class)
public class ShadowInetAddresses {

    @Implementation
    protected static boolean isNumericAddress(String address) {
        return address.matches("[0-9.]+|.*:.*");
    }
}
