/* Stand-in for an outside string helper library: only the check that the project calls. */
package com.alibaba.common.lang;

/**
 * String helpers.
 */
public class StringUtil {

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
