package com.rallavo.zhengwu.app.utils;

/**
 * Lets a fragment send a message to the activity that hosts it.
 */
public interface FragClick {
    void sendmess(String mess);
}
