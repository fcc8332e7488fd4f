/*
 * Public-field holder tying a user id to a destination time and a dynamic key.
 */
package com.priritra.hongchang.entity;

public class DestTimeDynamicKey {

    public String userId;
    public String destTime;
    public String dynamicKey;
}
