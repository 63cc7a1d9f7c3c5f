/* Stand-in for OkGo's StringCallback (see com.lzy.okgo.OkGo): the answer's body as a string. */
package com.lzy.okgo.callback;

import okhttp3.Call;
import okhttp3.Response;

public abstract class StringCallback {

    public abstract void onSuccess(String s, Call call, Response response);

    /** An I/O failure or an HTTP error status; response is null when none came. */
    public void onError(Call call, Response response, Exception e) {
    }
}
