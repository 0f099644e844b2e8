/*
 * Holds mutable static fields for the more-apps feature: a service host, app and device
 * identifiers, an API key, a list of MoreHolder entries and two link strings.
 */
package com.obtetia.fingerprintlockscreen.moreapps;

import java.util.ArrayList;

public class Apis {

    public static String Host = "http://apps.example/diversity/service/app_link/";
    public static String GLOB_ID  = "YOUR_APP_ID";
    public static String DEVICE_ID = "";
    public static String APIKEY  = "YOUR_API_KEY";
    public static ArrayList<MoreHolder> apps_list = new ArrayList<MoreHolder>();
    public static String PRIVACY_POLICY= "";
    public static String MORE_APPS = "";
}
