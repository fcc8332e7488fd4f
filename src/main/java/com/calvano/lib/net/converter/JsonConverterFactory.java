/*
 * Plugs JSON response decoding into Retrofit; the private constructor leaves create() as the only
 * way to get a factory.
 */
package com.calvano.lib.net.converter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Parses every response body with JsonResponseBodyConverter. Request bodies keep Retrofit's
 * defaults.
 */
public final class JsonConverterFactory extends Converter.Factory {

    public static JsonConverterFactory create() {
        return new JsonConverterFactory();
    }

    private JsonConverterFactory() {
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Annotations are ignored, so every service method gets a new converter built only from
        // its declared response type.
        return new JsonResponseBodyConverter<>(type);
    }
}
