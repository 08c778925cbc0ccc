/*
 * Returns the SDK config's updateUrl, or an empty string, as the update source, and starts the JS
 * game once the update check finishes.
 */
package com.midalor.hxxy;

public class MainActivity extends GameBaseActivity {

    @Override
    protected String getUpdateUrl() {
        return ContextHelper.getSdkConfig().getString("updateUrl", "");
    }

    @Override
    protected void onCheckUpdateFinish() {
        startJsGame();
    }

    @Override
    protected void onJSInitFinish() {
    }
}
