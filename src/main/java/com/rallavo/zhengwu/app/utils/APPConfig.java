package com.rallavo.zhengwu.app.utils;

/**
 * App-wide settings: the update flags the update dialog sets, and the server setting.
 */
public class APPConfig {

    private static APPConfig instance;

    public int isMustUpdate;
    public int isAlertUpdate;

    public static synchronized APPConfig getInstance() {
        if (instance == null) {
            instance = new APPConfig();
        }
        return instance;
    }

    /**
     * The server setting: the system property zhengwu.server (for example http://127.0.0.1:8080)
     * replaces the scheme and host of a server address the code names. Unset, the address stays.
     */
    public static String url(String address) {
        String server = System.getProperty("zhengwu.server");
        if (server == null || server.isEmpty()) {
            return address;
        }
        return server + address.replaceFirst("^[a-zA-Z]+://[^/]+", "");
    }
}
