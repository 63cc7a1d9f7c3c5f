/*
 * Turns an OkGo HTTP response into the typed result that its subclass declares, reading that type
 * by reflection and parsing the body through Convert with a Gson JsonReader. Bodies declared as
 * LzyResponse<Void> are parsed as SimpleResponse and converted. Other LzyResponse bodies are
 * returned only when their code is 0. Any other code, or any other raw type, ends in an
 * IllegalStateException.
 */
package com.rallavo.zhengwu.app.callback;

import com.google.gson.stream.JsonReader;
import com.lzy.okgo.convert.Converter;
import com.rallavo.zhengwu.app.utils.LzyResponse;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Response;

public class JsonConvert<T> implements Converter<T> {

    public T convertSuccess(Response response) throws Exception {
        // T is read from the generic superclass, so the converter has to be created as a subclass
        // that fixes T, such as new JsonConvert<LzyResponse<String>>(){}; there rawType is
        // LzyResponse and typeArgument is String.
        Type genType = getClass().getGenericSuperclass();
        Type type = ((ParameterizedType) genType).getActualTypeArguments()[0];
        if (!(type instanceof ParameterizedType)) throw new IllegalStateException("没有填写泛型参数");
        Type rawType = ((ParameterizedType) type).getRawType();
        Type typeArgument = ((ParameterizedType) type).getActualTypeArguments()[0];
        JsonReader jsonReader = new JsonReader(response.body().charStream());
        if (typeArgument == Void.class) {
            SimpleResponse simpleResponse = Convert.fromJson(jsonReader, SimpleResponse.class);
            response.close();
            //noinspection unchecked
            return (T) simpleResponse.toLzyResponse();
        } else {
            if (rawType == LzyResponse.class) {

                LzyResponse lzyResponse = Convert.fromJson(jsonReader, type);
                // The body is closed before the code is checked, so every branch below has already
                // released it whether it returns or throws.
                response.close();
                int code = lzyResponse.code;
                if (code == 0) {
                    //noinspection unchecked
                    return (T) lzyResponse;
                } else if(code == 104){
                    throw new IllegalStateException("用户授权信息无效");
                } else if(code == 105){
                    throw new IllegalStateException("用户收取信息已过期");
                } else if(code == 106){
                    throw new IllegalStateException("用户账户被禁用");
                }else if(code == 300){
                    throw new IllegalStateException("其他乱七八糟的等");
                }else  {
                    throw new IllegalStateException("错误代码："+code+"，错误信息："+lzyResponse.msg);
                }
            } else {
                response.close();
                throw new IllegalStateException("基类错误无法解析!");
            }
        }
    }
}
