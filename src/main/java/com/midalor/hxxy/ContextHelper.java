/*
 * Keeps process-wide static state taken from the first Activity passed to init: package name,
 * files directory, asset manager, a main-thread Handler, a loaded raw config and a writable path
 * built from the game URL. init must run before runOnUiThread, the path getters, the resource
 * getters and the cache-version accessors, because they all read fields that init sets.
 * initEgretGameUrl rebuilds the writable path from sPreloadPath, so it too depends on init. The
 * preference helpers store strings and longs in one private SharedPreferences file, and the cache
 * getters use them to save a default the first time they are read.
 */
package com.midalor.hxxy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.midalor.hxxy.config.RawConfig;

public class ContextHelper {
    private static String Tag = "ContextHelper";

    private static Activity sActivity;
    /**
     * Guards init, so later calls with another Activity are ignored and the first Activity stays
     * the one referenced.
     */
    private static boolean sInited;
    private static String sPackageName;
    private static String sPreloadPath;
    private static AssetManager sAssetManager;
    private static Handler sHandler;
    private static RawConfig sSdkConfig;

    private static String EgretWritablePath;
    public static String EgretGameUrl = "http://game.com/game/index.html";

    private static String PREFERENCE_NAME = "HXXYPreferences";

    public static void init(Activity activity) {
        if (!sInited) {
            sInited                 = true;
            ApplicationInfo appInfo = activity.getApplicationInfo();
            sActivity               = activity;
            // Bound to the main looper, so runOnUiThread can be called from any thread and the
            // runnable still runs on the UI thread.
            sHandler                = new Handler(Looper.getMainLooper());
            sPackageName            = appInfo.packageName;
            // The trailing slash lets a relative root path be appended directly.
            sPreloadPath            = activity.getFilesDir().getAbsolutePath() + "/";
            sAssetManager           = activity.getAssets();

            // Built from the default URL until initEgretGameUrl replaces it.
            EgretWritablePath = sPreloadPath + getEgretRelateRootPath(EgretGameUrl);
            //加载配置
            sSdkConfig = new RawConfig().load(sActivity, "config", "raw");
        }
    }

    public static void runOnUiThread(Runnable runnable) {
        // The runnable is queued, not run inline, even when the caller is already on the main
        // thread.
        sHandler.post(runnable);
    }

    public static void initEgretGameUrl(final String gameUrl) {
        EgretGameUrl = gameUrl;
        EgretWritablePath = sPreloadPath + getEgretRelateRootPath(EgretGameUrl);

        Log.d(Tag, "setEgretGameUrl:" + gameUrl + " EgretWritablePath:" + EgretWritablePath);
    }

    public static String getEgretGameUrl() {
        return EgretGameUrl;
    }
	
    public static String getWritablePath() {
        return EgretWritablePath;
    }

    public static String getPreloadPath()
    {
        return sPreloadPath;
    }

    public static String getEgretRelateRootPath(String egretGameUrl) {
        return egretGameUrl.substring(0, egretGameUrl.lastIndexOf('/') + 1).replaceFirst("://", "/").replace(":", "#0A");
    }
	
    public static Activity getActivity()
    {
        return sActivity;
    }

    public static AssetManager getAssetManager()
    {
        return sAssetManager;
    }

    public static String getPackageName()
    {
        return sPackageName;
    }
    
    /**
     * Asset paths are relative to the APK assets root, so no leading slash is added.
     */
    public static String getAssetFullPath(String relativePath) {
        return "game/"+relativePath;
    }

    public static String getWritableFullPath(String relativePath) {
        // Joins directly with no separator, which relies on the writable path ending in the slash
        // that getEgretRelateRootPath keeps.
        return getWritablePath()+relativePath;
    }
	
    public static RawConfig getSdkConfig() {
        return sSdkConfig;
    }
	
    public static void showDialogYes(Context context, int messageResId, DialogInterface.OnClickListener yesListener) {
        new AlertDialog.Builder(context)
            .setTitle(R.string.launch_dialog_title)
            .setMessage(messageResId)
            .setPositiveButton(R.string.launch_dialog_ok, yesListener)
            .show();
    }
	
    public static void showDialog(Context context, int messageResId, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
        new AlertDialog.Builder(context)
            .setTitle(R.string.launch_dialog_title)
            .setMessage(messageResId)
            .setPositiveButton(R.string.launch_dialog_ok, yesListener)
            .setNegativeButton(R.string.launch_dialog_cancel, noListener)
            .show();
    }
	
    public static void putSPString(Context context, String key, String value) {
        // Every preference helper opens the same private file, so keys written by one are visible
        // to all the others.
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        // apply writes to disk in the background, and a read made right after it already sees the
        // new value.
        editor.apply();
    }
    
    public static String getSPString(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // A missing key returns "", which the cache getters below treat as unset.
        return sp.getString(key, "");
    }
    
    public static void putSPLong(Context context, String key, long value) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key, value);
        editor.apply();
    }
    
    public static long getSPLong(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // A missing key returns 0.
        return sp.getLong(key, 0);
    }

    public static int getVersionCode(Context context) {
        int verCode = 0;
        try {
            // If the package lookup fails, the method returns 0.
            verCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return verCode;
    }

    public static String getVerName(Context context) {
        String verName = "";
        try {
            verName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return verName;
    }

    /**
     * On the first read, falls back to the installed version name and then to "1.0.0", and stores
     * that choice so later reads return the saved value.
     */
    public static String getCacheAppVer() {
        String s = getSPString(sActivity, "cacheAppVer");
        if ("".equals(s)) {
            s = getVerName(sActivity);
            if ("".equals(s)) {
                s = "1.0.0";
            }
            ContextHelper.setCacheAppVer(s);
        }
        return s;
    }

    public static void setCacheAppVer(String ver) {
        putSPString(sActivity, "cacheAppVer", ver);
    }

    /**
     * Defaults to "1.0.0" and saves it, so the first read and all later reads agree.
     */
    public static String getCacheResVer() {
        String s = getSPString(sActivity, "cacheResVer");
        if ("".equals(s)) {
            s = "1.0.0";
            setCacheResVer(s);
        }
        return s;
    }

    public static void setCacheResVer(String ver) {
        putSPString(sActivity, "cacheResVer", ver);
    }

    public static String getCacheResUrl() {
        // Has no default, so this returns "" until setCacheResUrl is called.
        return getSPString(sActivity, "cacheResUrl");
    }

    public static void setCacheResUrl(String url) {
        putSPString(sActivity, "cacheResUrl", url);
    }

    public static String getResString(int resId) {
        // Goes through the Activity saved by init, so it cannot be used before init.
        return ContextHelper.getActivity().getResources().getString(resId);
    }

    public static boolean getResBool(int resId) {
        return ContextHelper.getActivity().getResources().getBoolean(resId);
    }

    public static int getResInt(int resId) {
        return ContextHelper.getActivity().getResources().getInteger(resId);
    }
}
