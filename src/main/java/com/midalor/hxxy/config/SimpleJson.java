/*
 * Wraps one parsed JSON object together with the text it came from. It gives typed reads with
 * caller-supplied defaults through JsonHelper, plus the list of top-level keys; load has to
 * succeed before the getters have an object to read.
 */
package com.midalor.hxxy.config;

import com.midalor.hxxy.util.JsonHelper;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleJson {
    private JSONObject _jsonObj = null;
    private String _content = "";


    SimpleJson(){}

    public static SimpleJson createFromStr(String content) {
        SimpleJson json = new SimpleJson();
        json.load(content);
        return json;
    }

    public boolean load(String jsonStr) {
        try {
            _jsonObj = new JSONObject(jsonStr);
            // _content is set only after the parse succeeds, so getContent keeps the previous text
            // when a new string fails to parse.
            _content = jsonStr;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return _jsonObj != null;
    }

    public String getContent() {
        return _content;
    }

    public JSONObject getJsonObject(String key) {
        return JsonHelper.getsJsonObject(_jsonObj, key);
    }

    public String getString(String str, String val) {
        return JsonHelper.getString(_jsonObj, str, val);
    }

    public int getInt(String str, int val) {
        return JsonHelper.getInt(_jsonObj, str, val);
    }

    public boolean getBool(String str, boolean val) {
        return JsonHelper.getBool(_jsonObj,str, val);
    }

    /**
     * Returns a fresh list in the object's key iteration order, empty when nothing has been
     * parsed.
     */
    public ArrayList<String> getKeys() {
        ArrayList<String> list = new ArrayList<String>();
        if(_jsonObj==null)
            return list;

        Iterator<String> it = _jsonObj.keys();
        while(it.hasNext()){
            list.add(it.next());
        }

        return list;
    }

}
