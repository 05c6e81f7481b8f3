/*
 * Holds the shared-preference file name, keys for the stored login, password, keep-logged flag and
 * video and image addresses, and the service base address.
 */
package com.dorvitra.nfctool.utils;

public class Constants {
    public static String PREF = "com.gebecert.gebecertnfctool.pref";
    public static String URL = "https://service.example";
    public static String USER_LOGIN = "USER_LOGIN";
    public static String USER_PASSWORD = "USER_PASSWORD";
    public static String KEEP_LOGGED = "KEEP_LOGGED";
    public static String VIDEO_URL = "VIDEO_URL";
    public static String IMAGE_URL = "IMAGE_URL";
}
