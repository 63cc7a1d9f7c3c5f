package com.rallavo.zhengwu.app.javabean;

/**
 * What a photo look-up answers; nothing reads its fields.
 */
public class UpdataBean {
}
