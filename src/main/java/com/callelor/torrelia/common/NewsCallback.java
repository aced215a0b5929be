/*
 * Turns an OkGo HTTP response into the callback's declared AMBaseDto type. It reads the type
 * argument, parses the body stream with JsonUtils, and rejects a wrong base type, a null result or
 * code 402. Once the body reader is created, every path closes the response.
 */
package com.callelor.torrelia.common;

import android.content.Intent;

import com.callelor.torrelia.EwApplication;
import com.callelor.torrelia.entity.AMBaseDto;
import com.lzy.okgo.callback.AbsCallback;
import com.google.gson.stream.JsonReader;
import com.alvolio.android.open.tool.JsonUtils;

import okhttp3.Response;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * <p>描述：默认基类解析</p>
 * <p>
 * 泛型参数必须是 AMBaseDto；code 为 402 时广播用户信息过期
 */
public abstract class NewsCallback<T> extends AbsCallback<T> {

    @Override
    public T convertResponse(Response response) throws Throwable {
        //以下代码是通过泛型解析实际参数,泛型必须传
        Type genType = getClass().getGenericSuperclass();
        // The type argument comes from the subclass declaration. Callbacks must therefore be
        // concrete subclasses, such as an anonymous new NewsCallback<AMBaseDto<X>>(){}, whose
        // argument is itself parameterized.
        Type type = ((ParameterizedType) genType).getActualTypeArguments()[0];
        if (!(type instanceof ParameterizedType))
            throw new IllegalStateException("没有填写泛型参数");
        JsonReader jsonReader = new JsonReader(response.body().charStream());

        Type rawType = ((ParameterizedType) type).getRawType();
        if (rawType != AMBaseDto.class) {
            response.close();
            throw new IllegalStateException("基类错误无法解析!");
        }
        T t;
        try {
            t = JsonUtils.fromJson(jsonReader, type);
        } catch (Throwable e) {
            response.close();
            throw e;
        }
        AMBaseDto ret = (AMBaseDto) t;
        if (ret == null) {
            response.close();
            throw new IllegalStateException("数据为空");
        }
        // Code 402 sends a broadcast with action com.callelor.torrelia for listeners to react. It
        // then throws, so no result is returned to the success path.
        if (ret.code == 402) {
            response.close();
            Intent intent = new Intent();
            intent.setAction("com.callelor.torrelia");
            EwApplication.getInstance().sendBroadcast(intent);
            throw new IllegalStateException("用户信息过期");
        }
        response.close();
        return t;
    }
}
