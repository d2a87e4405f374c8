package com.melnodor.sb.util;

/**
 * Stand-in for the stream-processing server's string utilities.
 */
public class Util {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static String join(String delimiter, Iterable<? extends CharSequence> items) {
        return String.join(delimiter, items);
    }
}
