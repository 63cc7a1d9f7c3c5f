package com.rallavo.zhengwu.app.utils;

public class Utils {

    /**
     * True when latest is newer than current: the dot-separated numbers are compared part by part
     * (1.10 is newer than 1.9), and a missing part counts as 0.
     */
    public static boolean compareVersions(String latest, String current) {
        String[] latestParts = latest.trim().split("\\.");
        String[] currentParts = current.trim().split("\\.");
        for (int i = 0; i < Math.max(latestParts.length, currentParts.length); i++) {
            int a = i < latestParts.length ? Integer.parseInt(latestParts[i]) : 0;
            int b = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
            if (a != b) {
                return a > b;
            }
        }
        return false;
    }
}
