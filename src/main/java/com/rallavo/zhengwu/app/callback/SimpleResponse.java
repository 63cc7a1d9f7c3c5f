/*
 * Holds a server answer's code and message, and copies both into an LzyResponse whose data stays
 * null.
 */
package com.rallavo.zhengwu.app.callback;

import com.rallavo.zhengwu.app.utils.LzyResponse;

/**
 * An answer that carries no data.
 */
public class SimpleResponse {

    public int code;
    public String msg;

    public LzyResponse toLzyResponse() {
        LzyResponse lzyResponse = new LzyResponse();
        lzyResponse.code = code;
        lzyResponse.msg = msg;
        return lzyResponse;
    }
}
