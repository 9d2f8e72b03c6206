package com.torbedor.iReader.tools;

/** String helpers. */
public class StringHelper {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** True when s is non-empty and all ASCII digits. */
    public static boolean isNumeric(String s) {
        if (isEmpty(s)) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') return false;
        }
        return true;
    }
}
