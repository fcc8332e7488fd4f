/*
 * Receives each asynchronous request's outcome, keyed by its requestCode.
 */
package com.calvano.lib.net;

public interface RequestCallback {
    void onRequestFailure(int requestCode, Throwable throwable);
    void onRequestSuccess(int requestCode, int serverResultCode, String responseData);
}
