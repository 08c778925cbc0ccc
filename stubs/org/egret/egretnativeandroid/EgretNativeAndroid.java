// Stand-in for the Egret Native engine (a game engine and renderer that can't be had here): it
// keeps what the launcher hands it and logs what the engine is told; no game script runs. Its
// callFromScript plays the script's side of a call into native.
package org.egret.egretnativeandroid;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.HashMap;

public class EgretNativeAndroid {
    private static final String TAG = "EgretNativeAndroid";

    public class Config {
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache;
        public int loadingTimeout;
        public String preloadPath;
    }

    public Config config = new Config();

    private Context mContext;
    private String mGameUrl;
    private FrameLayout mRootFrameLayout;
    private HashMap<String, INativePlayer.INativeInterface> mInterfaces = new HashMap<String, INativePlayer.INativeInterface>();

    public EgretNativeAndroid(Context context) {
        mContext = context;
    }

    public boolean checkGlEsVersion() {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }

    public boolean initialize(String gameUrl) {
        if (gameUrl == null || gameUrl.equals("")) {
            return false;
        }
        mGameUrl = gameUrl;
        mRootFrameLayout = new FrameLayout(mContext);
        Log.i(TAG, "initialize " + mGameUrl + " preloadPath:" + config.preloadPath);
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        return mRootFrameLayout;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface callback) {
        mInterfaces.put(name, callback);
    }

    public void callExternalInterface(String name, String msg) {
        Log.i(TAG, "callExternalInterface " + name + ": " + msg);
    }

    public void callFromScript(String name, String msg) {
        INativePlayer.INativeInterface callback = mInterfaces.get(name);
        if (callback != null) {
            callback.callback(msg);
        }
    }

    /**
     * Only logs here. The real engine pauses the running game.
     */
    public void pause() {
        Log.i(TAG, "pause");
    }

    public void resume() {
        Log.i(TAG, "resume");
    }

    public void exitGame() {
        Log.i(TAG, "exitGame");
    }
}
