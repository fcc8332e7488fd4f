package com.calvano.lib.net.converter;

import com.calvano.lib.util.JsonUtil;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;

/**
 * Converts a response body by parsing its text as JSON into the type the call declares, when that
 * is a plain class, else into the type argument read from this class's generic superclass.
 */
final class JsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {

    private final Type mType;

    JsonResponseBodyConverter(Type type) {
        mType = type;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T convert(ResponseBody value) throws IOException {
        Class<T> tClass = mType instanceof Class ? (Class<T>) mType : getSuperClassGenericType(getClass(), 0);
        return JsonUtil.parseObject(value.string(), tClass);
    }

    /**
     * 获取父类的泛型类型
     *
     * @param clazz 目标class对象
     * @param index 第几个泛型类型
     * @return
     */
    private Class getSuperClassGenericType(Class clazz, int index) throws IndexOutOfBoundsException {

        // Falls back to Object.class when the superclass is not parameterized, the index is out of
        // range, or the argument is not a plain Class.
        Type genType = clazz.getGenericSuperclass();
        if (!(genType instanceof ParameterizedType)) {
            return Object.class;
        }
        Type[] params = ((ParameterizedType) genType).getActualTypeArguments();
        if (index >= params.length || index < 0) {
            return Object.class;
        }
        if (!(params[index] instanceof Class)) {
            return Object.class;
        }
        return (Class) params[index];
    }
}
