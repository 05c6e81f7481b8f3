/*
 * Base64-encodes a string's UTF-8 bytes on one line; any failure, including a null input, returns
 * the input unchanged.
 */
package com.dorvitra.nfctool.utils;

import android.util.Base64;

public class Base64Util {

    public static String encode(String str) {
        try {
            return Base64.encodeToString((str.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception err) {
            return str;
        }
    }
}
