package com.rallavo.zhengwu.app.utils;

import java.io.File;

/**
 * Receives a file that a screen produced.
 */
public interface FileClick {
    void setfile(File uri);
}
