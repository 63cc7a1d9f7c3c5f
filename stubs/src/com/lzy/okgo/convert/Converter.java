/* Stand-in for OkGo's Converter (see com.lzy.okgo.OkGo): turns a response into a T. */
package com.lzy.okgo.convert;

import okhttp3.Response;

public interface Converter<T> {
    T convertSuccess(Response response) throws Exception;
}
