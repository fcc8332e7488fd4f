/*
 * Sends form POSTs and GETs through Retrofit to one of two base URLs, the app URL or the "sec"
 * URL, and reports asynchronous results to a RequestCallback keyed by an integer requestCode. Each
 * in-flight asynchronous call is tracked in mCallMap under its requestCode. While a code is
 * tracked, a new request with that code is dropped, and the entry is removed on success, failure
 * or cancel. A request fails as "Network unavailable" before sending when the Context is alive and
 * reports no connection. Subclasses supply result-code parsing and token storage, which the shared
 * OkHttpClient's interceptor also calls.
 */
package com.calvano.lib.net;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.calvano.lib.net.converter.JsonConverterFactory;
import com.calvano.lib.util.SystemUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

abstract public class BasicRequestHelper {

    /**
     * Held weakly so the helper does not keep the Context alive; once it is cleared, the
     * connectivity check is skipped and requests are sent anyway.
     */
    protected WeakReference<Context> mContext;
    private final String mAppUrl;
    private final String mSecUrl;
    private RequestCallback mRequestCallback;
    /**
     * An entry is removed by onResponseReturned on HTTP success, by a callback's onFailure, or by
     * cancel and cancelAll.
     */
    private SparseArray<Call> mCallMap; //请求默认都是只有一个的，即使再发第三个，第二个的参数也肯定跟第三个一样，所以不管 requestCode是啥，只要重复了就一定是重复请求
    private RequestService mNormalRequestService;
    private RequestService mSECRequestService;

    public BasicRequestHelper(Context context, String mainUrl, String secUrl) {
        this(context, mainUrl, secUrl, null);
    }

    /**
     * Only appUrl is checked for emptiness; a null callback is allowed here, but one must be set
     * before any request reports, since mRequestCallback is called without a null check.
     */
    public BasicRequestHelper(Context context, String appUrl, String secUrl, RequestCallback callBack) {
        if (TextUtils.isEmpty(appUrl))
            throw new IllegalArgumentException("App url is empty");

        mContext = new WeakReference<>(context);
        // Retrofit requires a base URL ending in "/", so for example "api" becomes "api/" while
        // "api/" is kept as is.
        mAppUrl = appUrl.endsWith("/") ? appUrl : appUrl + "/";
        mSecUrl = secUrl.endsWith("/") ? secUrl : secUrl + "/";

        setRequestCallback(callBack);
        mCallMap = new SparseArray<>();

        // Both services are backed by the same OkHttpClient instance from OkHttpClientHelper.
        mSECRequestService = makeRequestInterface(mSecUrl, RequestService.class);
        mNormalRequestService = makeRequestInterface(mAppUrl, RequestService.class);
    }

    public void setRequestCallback(RequestCallback callback) {
        mRequestCallback = callback;
    }

    /**
     * Responses are turned into the service methods' declared return types by
     * JsonConverterFactory.
     */
    private <T> T makeRequestInterface(String url, Class<T> dataClass) {
        // The client is cached statically on its first build, so a later helper reuses it, and its
        // token interceptor keeps calling the helper that was passed first.
        OkHttpClient okHttpClient = OkHttpClientHelper.getOkHttpClient(this);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .client(okHttpClient)
                .addConverterFactory(JsonConverterFactory.create())
                .build();
        return retrofit.create(dataClass);
    }

    /**
     * A cancelled enqueued call still reaches its onFailure, so the RequestCallback sees the
     * cancellation as a failure, unless a newer call of the same requestCode is then in flight.
     */
    public void cancel(int requestCode) {
        Call call = mCallMap.get(requestCode);
        if (call != null) {
            // Removing the entry before cancelling frees the requestCode at once, so a new request
            // with the same code can be issued immediately.
            mCallMap.remove(requestCode);
            call.cancel();
        }
    }

    public void cancelAll() {
        for (int i=0; i<mCallMap.size(); i++) {
            Call call = mCallMap.valueAt(i);
            // Each cancelled call's onFailure later finds no entry for its code and reports a
            // failure, unless a newer call with that code has been registered by then.
            call.cancel();
        }
        mCallMap.clear();
    }

    //同步的sec请求
    public Response<String> makeSyncSecPostRequest(String url, Map<String, Object> parameters) {
        // Blocks the calling thread, skips the connectivity check, mCallMap and the callback, and
        // returns null when execute throws an IOException.
        return _makeSyncPostRequest(url, parameters, true);
    }

    public void makeSecPostRequest(String url, Map<String, Object> parameters, final int requestCode) {
        _makePostRequest(url, parameters, requestCode, true);
    }

    public void makePostRequest(String url, Map<String, Object> parameters, final int requestCode) {
        _makePostRequest(url, parameters, requestCode, false);
    }

    private void _makePostRequest(String url, Map<String, Object> parameters, final int requestCode, boolean sec) {
        RequestService requestService = sec ? mSECRequestService : mNormalRequestService;
        // A second request with a requestCode that is still in flight is silently ignored: no call
        // is made and no callback fires.
        if (mCallMap.get(requestCode) == null) {
            if (mContext.get() != null && !SystemUtil.isNetworkConnected(mContext.get())) {
                // Reported synchronously, before this method returns, and nothing is stored in
                // mCallMap.
                mRequestCallback.onRequestFailure(requestCode, new NetworkErrorException("Network unavailable"));
            } else {
                Call<String> call = requestService.executePost(checkUrl(url), checkParamMap(parameters));
                if (call != null) {
                    Callback<String> callback = new Callback<String>() {
                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {
                            // For a non-2xx response Retrofit leaves body() null, so the Throwable
                            // passed on has a null message.
                            if (!onResponseReturned(response, requestCode)) {
                                onFailure(call, new Throwable(response.body()));
                            }
                        }

                        @Override
                        public void onFailure(Call<String> call, Throwable t) {
                            // A cancelled call leaves a newer call under the same requestCode alone:
                            // its entry stays and no failure is reported for it.
                            if (mCallMap.get(requestCode) != null && mCallMap.get(requestCode) != call) return;
                            mCallMap.remove(requestCode);
                            mRequestCallback.onRequestFailure(requestCode, t);
                        }
                    };
                    // Registered before enqueue, so when a callback runs it finds its own call
                    // under requestCode unless cancel removed it.
                    mCallMap.put(requestCode, call);
                    call.enqueue(callback);
                }
            }
        }
    }

    private Response<String> _makeSyncPostRequest(String url, Map<String, Object> parameters, boolean sec) {
        RequestService requestService = sec ? mSECRequestService : mNormalRequestService;
        Call<String> call = requestService.executePost(checkUrl(url), checkParamMap(parameters));
        Response<String> response = null;
        try {
            response = call.execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    public void makeSecGetRequest(String url, Map<String, Object> parameters, final int requestCode) {
        _makeGetRequest(url, parameters, requestCode, true);
    }

    public void makeGetRequest(String url, Map<String, Object> parameters, final int requestCode) {
        _makeGetRequest(url, parameters, requestCode, false);
    }

    /**
     * Same flow as _makePostRequest. The type parameter only types the callback, because the call
     * itself is raw.
     */
    private <T> void _makeGetRequest(String url, Map<String, Object> parameters, final int requestCode, boolean sec) {
        RequestService requestService = sec ? mSECRequestService : mNormalRequestService;
        if (mCallMap.get(requestCode) == null) {
            if (mContext.get() != null && !SystemUtil.isNetworkConnected(mContext.get())) {
                mRequestCallback.onRequestFailure(requestCode, new NetworkErrorException("Network unavailable"));
            } else {
                Call call = requestService.executeGet(checkUrl(url), checkParamMap(parameters));
                if (call != null) {
                    Callback<T> callback = new Callback<T>() {
                        @Override
                        public void onResponse(Call<T> call, Response<T> response) {
                            if (!onResponseReturned(response, requestCode)) {
                                // Unlike the POST path, the body is stringified with a null check.
                                onFailure(call, new Throwable(response.body() != null ? response.body().toString() : null));
                            }
                        }

                        @Override
                        public void onFailure(Call<T> call, Throwable t) {
                            // A cancelled call leaves a newer call under the same requestCode alone:
                            // its entry stays and no failure is reported for it.
                            if (mCallMap.get(requestCode) != null && mCallMap.get(requestCode) != call) return;
                            mCallMap.remove(requestCode);
                            mRequestCallback.onRequestFailure(requestCode, t);
                        }
                    };
                    mCallMap.put(requestCode, call);
                    call.enqueue(callback);
                }
            }
        }
    }

    /**
     * Success is HTTP-level only. For example, a 200 response with a null body still reports
     * success, with resultCode Integer.MIN_VALUE and responseData "". A false return leaves the
     * map entry for onFailure to remove.
     */
    protected <T> boolean onResponseReturned(Response<T> response, int requestCode) {
        if (response != null && response.isSuccessful()) {
            String responseData = "";
            int resultCode = Integer.MIN_VALUE;
            if (response.body() != null) {
                responseData = response.body().toString();
                resultCode = parseServerResultCode(responseData);
            }
            mCallMap.remove(requestCode);
            mRequestCallback.onRequestSuccess(requestCode, resultCode, responseData);
            return true;
        } else {
            return false;
        }
    }

    //因为baseUrl最后必须加“/”并且@url里也不能带“/”，所以就要处理这些
    private String checkUrl(String url) {
        // Only one leading slash is stripped: "/user/login" becomes "user/login", but "//x"
        // becomes "/x".
        if (!TextUtils.isEmpty(url) && url.startsWith("/")) {
            url = url.substring(1);
        }
        return url;
    }

    /**
     * Mutates the caller's map in place. Keys are collected first and removed afterwards, because
     * removing while iterating keySet would throw ConcurrentModificationException. For example,
     * {a=1, b=null} becomes {a=1}, and a null map becomes a new empty HashMap.
     */
    private Map<String, Object> checkParamMap(Map<String, Object> paramMap) {
        // 检查null，先删除所有value为null的field，再转成string map（这个还不处理了，直接使用request方提供的就好了）
        if (paramMap != null) {
            Set<String> set = paramMap.keySet();
            List<String> nullKeyList = new ArrayList<>();
            for (String key : set) {
                if (paramMap.get(key) == null) {
                    nullKeyList.add(key);
                }
            }
            for (String key : nullKeyList) {
                paramMap.remove(key);
            }
        } else {
            paramMap = new HashMap<>();
        }
        return paramMap;
    }

    /**
     * Called by the refresh interceptor on a network thread while it holds the shared client's
     * lock; its result is stored via storeToken, and an empty result means the request is not
     * resent.
     */
    abstract protected String requestToken();

    /**
     * Called here for each successful response and by the interceptor for every form POST response
     * whose token field is not empty.
     */
    abstract protected int parseServerResultCode(String responseStr);

    /**
     * When this returns true for the parsed code, the interceptor refreshes or reuses a token and
     * resends the request once.
     */
    abstract protected boolean isTokenExpired(int resultCode);

    abstract public void storeToken(String newToken);

    abstract public String getStoreToken();

    /**
     * Matched against the encoded names of form fields; an empty key disables all token handling
     * in the interceptor.
     */
    abstract public String getTokenKey();
}
