/*
 * Static wrappers over org.json that turn a JSONException into a fallback. Getters return the
 * caller's default, or null for objects, when a key is missing or its value can't be converted,
 * and the put methods log the failure instead of throwing.
 */
package com.midalor.hxxy.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {
    public static JSONObject getsJsonObject(JSONObject jsonObj, String key) {
        JSONObject json=null;
        try {
            json = jsonObj.getJSONObject(key);
        } catch (JSONException e) {
        }
        return json;
    }

    public static String getString(JSONObject jsonObj, String str, String val) {
        try {
            val = jsonObj.getString(str);
        } catch (JSONException e) {
        }
        return val;
    }

    public static int getInt(JSONObject jsonObj, String str, int val) {
        try {
            // org.json coerces where it can, so a string value "12" reads as 12 and a double 3.7
            // is truncated to 3.
            val = jsonObj.getInt(str);
        } catch (JSONException e) {
        }
        return val;
    }

    public static boolean getBool(JSONObject jsonObj, String str, boolean val) {
        try {
            val = jsonObj.getBoolean(str);
        } catch (JSONException e) {
        }
        return val;
    }

    public static void putVal(JSONObject json,String key,int val){
        try {
            json.put(key,val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void putVal(JSONObject json,String Key,String val){
        try {
            json.put(Key,val);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public static String toString(JSONObject json){
        return json.toString();
    }
}
