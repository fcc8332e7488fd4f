/*
 * Builds one process-wide OkHttpClient with 30-second timeouts, connection retry, and an
 * interceptor that refreshes an auth token sent as a form field. For a form-encoded request, a
 * refresh is triggered when the token field is present but empty, or when the helper's
 * isTokenExpired accepts the result code parsed from the response. Under a lock on the shared
 * client, the interceptor either fetches a new token through the helper or reuses one that another
 * thread already stored. It then resends the request once with the token field replaced. Body
 * logging is added only when Constant.IS_DEBUG is set.
 */
package com.calvano.lib.net;

import android.text.TextUtils;
import android.util.Log;

import com.calvano.lib.util.Constant;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;
import okio.BufferedSource;

public class OkHttpClientHelper {

    private static final int TIMEOUT = 30; //请求超时时间，单位秒

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Built lazily by the first getOkHttpClient call and returned to every later caller.
     */
    private static OkHttpClient sOkHttpClient = null;

    public static OkHttpClient getOkHttpClient(BasicRequestHelper requestHelper) {
        // Once the client exists, the requestHelper argument has no effect.
        if (sOkHttpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                    .readTimeout(TIMEOUT, TimeUnit.SECONDS)
                    .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .addInterceptor(getTokenRefreshInterceptor(requestHelper));
            // Added after the refresh interceptor, so it runs inside it and logs both the original
            // request and any resent one.
            if (Constant.IS_DEBUG) {
                builder.addInterceptor(getHttpLoggingInterceptor());
            }
            sOkHttpClient = builder.build();
        }
        return sOkHttpClient;
    }

    private static HttpLoggingInterceptor getHttpLoggingInterceptor() {
        return new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY);
    }

    //不再使用这个了，使用带刷新的那一个
    private static Interceptor getTokenInterceptor(final BasicRequestHelper requestHelper) {
        final String token = requestHelper.getStoreToken();
        return !TextUtils.isEmpty(token) ? chain -> {
            Response originalResponse = chain.proceed(chain.request());
            //Add your headers
            return originalResponse.newBuilder()
                    .header(requestHelper.getTokenKey(), token)
                    .build();
        } : null;
    }

    private static Interceptor getTokenRefreshInterceptor(final BasicRequestHelper requestHelper) {
        return chain -> {
            Request request = chain.request();
            RequestBody requestBody = request.body();
            // The original request is always sent once before any token check.
            Response response = chain.proceed(request);

            //如果本次请求跟token有关，且token为空，或者服务器返回token验证失败，那么就更新token然后再将本次请求发一遍
            //1.检查本次请求是否跟key有关，是否需要更新token
            if (response.body() != null && requestBody instanceof FormBody) {
                //检查请求
                FormBody formBody = (FormBody) requestBody;
                // True only when the token field exists with an empty value; in that case the
                // response body is not parsed at all.
                boolean needReplaceToken = containTokenRequestAndTokenIsEmpty(requestHelper, formBody);
                //检查response
                if (!needReplaceToken) {
                    ResponseBody responseBody = response.body();
                    BufferedSource source = responseBody.source();
                    // Buffers the whole body. Reading from a clone of the buffer leaves the bytes
                    // in place, so the body can still be consumed downstream.
                    source.request(Long.MAX_VALUE);
                    Buffer buffer = source.buffer();
                    Charset charset = UTF8;
                    MediaType contentType = responseBody.contentType();
                    if (contentType != null) {
                        // Uses the charset from Content-Type when it names one, otherwise UTF-8.
                        charset = contentType.charset(UTF8);
                    }
                    String bodyString = buffer.clone().readString(charset);
                    int resultCode = requestHelper.parseServerResultCode(bodyString);
                    needReplaceToken = requestHelper.isTokenExpired(resultCode);
                }
                //2.如果需要更新token
                if (needReplaceToken) {
                    String newToken = null;
                    //获取锁，对比当前请求中的token跟本地token是否一致，如果一致，则调用更新方法，否则直接读取本地token
                    synchronized (sOkHttpClient) {
                        String localToken = requestHelper.getStoreToken();
                        //3.从请求的formBody中获取token
                        String requestToken = null;
                        //如果本地token不为空并且与请求中的token一致，则更新token
                        if (!TextUtils.isEmpty(localToken)) {
                            // The token field is looked up only when a local token exists;
                            // otherwise requestToken stays null and the branch below refreshes.
                            for (int i = 0; i < formBody.size(); i++) {
                                if (!TextUtils.isEmpty(requestHelper.getTokenKey()) && requestHelper.getTokenKey().equals(formBody.encodedName(i))) {
                                    requestToken = formBody.value(i);
                                    break;
                                }
                            }
                        }

                        if (TextUtils.isEmpty(localToken) || localToken.equals(requestToken)) {
                            Log.d("Okhttp", "Refresh token from server");
                            // Runs on the network thread while holding the lock, and its result is
                            // stored even when it is empty.
                            newToken = requestHelper.requestToken();
                            requestHelper.storeToken(newToken);
                        } else {
                            Log.d("Okhttp", "User local token");
                            newToken = localToken;
                        }
                    }
                    //*************本次更新完了，可以直接再发一遍请求了************
                    //如果成功获取了token则使用这个token再发一遍请求
                    if (!TextUtils.isEmpty(newToken)) {
                        //先关闭原来的返回流，不然执行下一个请求报错
                        response.body().close();
                        //替换请求中用到的taken值
                        FormBody.Builder formBodyBuilder = new FormBody.Builder();
                        // The form is rebuilt from the decoded names and values, encoded again as
                        // the form encodes them, replacing only the token field. Fields with empty
                        // names are dropped.
                        for (int i = 0; i < formBody.size(); i++) {
                            if (!TextUtils.isEmpty(formBody.encodedName(i))) {
                                String value = formBody.encodedName(i).equals(requestHelper.getTokenKey()) ? newToken : formBody.value(i);
                                formBodyBuilder.add(formBody.name(i), value);
                            }
                        }
                        request = request.newBuilder().post(formBodyBuilder.build()).build();
                        // The resent response is returned without another token check, so each
                        // request is resent at most once.
                        response = chain.proceed(request);
                    }
                }
            }
            // Responses with no body, and requests whose body is not a FormBody (GETs, multipart),
            // pass through unchanged.
            return response;
        };
    }

    /**
     * Checks only the first field whose encoded name equals the token key; returns false when the
     * key is empty or no such field exists.
     */
    private static boolean containTokenRequestAndTokenIsEmpty(BasicRequestHelper requestHelper, FormBody formBody) {
        for (int i = 0; i < formBody.size(); i++) {
            if (!TextUtils.isEmpty(requestHelper.getTokenKey()) && requestHelper.getTokenKey().equals(formBody.encodedName(i))) {
                return TextUtils.isEmpty(formBody.encodedValue(i)); //如果找到了唯一的token并且为空，则返回true
            }
        }
        return false;
    }

}
