/*
 * Sets up a Robolectric host for MainActivity. create fakes the device's OpenGL ES version through
 * the shadow ActivityManager, clears ContextHelper's init flag so the next launch runs
 * ContextHelper.init again, and builds the activity without starting it. idleUntil pumps the main
 * looper while background work finishes. The reflection helpers reach private fields such as
 * GameBaseActivity's nativeAndroid engine and ContextHelper's static sInited.
 */
package com.midalor.hxxy;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.widget.FrameLayout;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/** Does the host's part for the start and the tests: the device, the activity and the looper. */
final class Launch {
    interface Condition {
        boolean holds();
    }

    /**
     * glEsVersion uses Android's packed form, major version in the high 16 bits: 0x20000 is ES
     * 2.0, and 0 is below any version the launcher's GL check accepts.
     */
    static ActivityController<MainActivity> create(int glEsVersion) {
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = glEsVersion;
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
        // ContextHelper.init takes effect once per JVM; each launch starts it afresh.
        set(ContextHelper.class, null, "sInited", false);
        return Robolectric.buildActivity(MainActivity.class);
    }

    static MainActivity start() {
        return create(0x20000).setup().get();
    }

    /**
     * Polls at most 400 times with 25 ms sleeps between, so about ten seconds plus idle time. The
     * sleep lets background threads, such as HTTP calls, post their results to the main looper
     * before the next idle. Returns false on timeout or interrupt.
     */
    static boolean idleUntil(Condition condition) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return true;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    static EgretNativeAndroid engine(GameBaseActivity activity) {
        return (EgretNativeAndroid) get(GameBaseActivity.class, activity, "nativeAndroid");
    }

    /**
     * The game counts as started only once the engine has built its root layout and that layout
     * has been attached to a parent view.
     */
    static boolean gameStarted(GameBaseActivity activity) {
        FrameLayout root = engine(activity).getRootFrameLayout();
        return root != null && root.getParent() != null;
    }

    /**
     * Looks the field up on the given class only, not its superclasses, so callers name the
     * declaring class; static fields take a null target. Reflection failures become
     * IllegalStateException, which fails the calling test.
     */
    static Object get(Class<?> type, Object target, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Class<?> type, Object target, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
