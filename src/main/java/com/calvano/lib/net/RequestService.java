/*
 * Declares the Retrofit endpoints whose proxies BasicRequestHelper builds for both base URLs.
 * executePost sends the cleaned parameter map as a form-encoded body to a URL resolved against the
 * base URL, and that body is the FormBody the refresh interceptor inspects and rebuilds.
 * executeGet is the other method the helper calls, also returning a Call of String produced
 * through the helper's converter factory.
 */
package com.calvano.lib.net;

import android.database.Observable;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Url;

public interface RequestService {

    @FormUrlEncoded
    @POST
    Call<String> executePost(@Url String url, @FieldMap Map<String, Object> parameters);

    @GET("{url}")
    @Headers("{headers}")
    Call<String> executeGet(@Path(value = "url") String url, @Path(value = "headers") Map<String, Object> headers);

    /**
     * 上传多个文件
     *
     * @param paramName 属性名"filename"
     */
    @Headers("{headers}")
    @POST("{url}")
    Call<ResponseBody> uploadFiles(@Path("url") String url,
                                   @Path("headers") Map<String, Object> headers,
                                   @Part("filename") String paramName,
                                   @PartMap Map<String, RequestBody> files);

    /**
     *  根据url上传
     */
    @Headers("{headers}")
    @Multipart
    @POST("{url}")
    Observable<ResponseBody> upLoadFile(@Path(value = "url") String url, @Path(value = "headers") Map<String, Object> headers,
                                        @Part("image\";filename =\"image.jpg") RequestBody file);
}
