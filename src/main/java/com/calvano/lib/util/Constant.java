package com.calvano.lib.util;

/**
 * Library-wide switches.
 */
public class Constant {

    /**
     * When true, OkHttpClientHelper logs every request and response body, token included.
     */
    public static final boolean IS_DEBUG = false;
}
