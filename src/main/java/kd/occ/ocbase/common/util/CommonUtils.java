/*
 * Holds unrelated static helpers that accept null input: a user agent check, a null-to-empty text
 * conversion and a factory for operation options.
 */
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.OperateOption;

/**
 * Small common helpers: client detection, text conversion, operation options.
 */
public class CommonUtils {

    /**
     * True when the user agent is the WeChat client (contains "MicroMessenger", ignoring case).
     */
    public static boolean isFromWeixin(String userAgent) {
        // Lower-casing the agent makes the match case-insensitive, so "Mozilla/5.0
        // MicroMessenger/8.0" is true, and a null agent is false.
        return userAgent != null && userAgent.toLowerCase().contains("micromessenger");
    }

    /**
     * Text of the object; "" for null.
     */
    public static String convertObjectToString(Object obj) {
        return obj == null ? "" : obj.toString();
    }

    /**
     * A new default option for an operation.
     */
    public static OperateOption getOperateOption() {
        return OperateOption.create();
    }
}
