/*
 * Reads a raw resource, found by name and type, as UTF-8 text, parses it as a JSON object, and
 * answers typed lookups on it. load resolves the resource id and, when one exists, loadImp reads
 * and parses it. Each getter returns the caller's default until a parse has succeeded, and after
 * that delegates to SimpleJson.
 */
package com.midalor.hxxy.config;

import android.content.Context;

import java.io.InputStream;

public class RawConfig {
    private SimpleJson _simpleJson = null;

    private static RawConfig _config;

    public RawConfig load(Context context, String fileName,String suffix){
        // getIdentifier returns 0 when no resource matches, so an unknown name leaves the config
        // empty and load still returns this for chaining.
        int id = context.getResources().getIdentifier(fileName, suffix, context.getPackageName());

        if(id>0)
            this.loadImp(context,id);

        return this;
    }


    public String getContent() {
        if(_simpleJson == null)
            return "";
        return _simpleJson.getContent();
    }

    private RawConfig loadImp(Context context, int id) {
        try {
            InputStream is = context.getResources().openRawResource(id);
            if(is == null) {
                return this;
            }

            byte[] buf = new byte[is.available()];
            is.read(buf);
            String content = new String(buf, "utf-8");
            is.close();

            // Kept only when it parses, so the getters keep their defaults after a failed parse.
            SimpleJson json = new SimpleJson();
            if (json.load(content)) {
                _simpleJson = json;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    public String getString(String key, String val) {
        if(_simpleJson == null) return val;
        return _simpleJson.getString(key, val);
    }

    public int getInt(String key, int val) {
        if(_simpleJson == null) return val;
        return _simpleJson.getInt(key, val);
    }

    public boolean getBool(String key, boolean val) {
        if(_simpleJson == null) return val;
        return _simpleJson.getBool(key, val);
    }
}
