package com.rallavo.zhengwu.app.utils;

/**
 * The server's answer: a code, a message and the data.
 */
public class LzyResponse<T> {
    public int code;
    public String msg;
    public T data;
}
