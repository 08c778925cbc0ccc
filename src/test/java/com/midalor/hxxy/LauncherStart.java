/*
 * Runs one launch against whatever update server raw/config.json names and reports it on standard
 * output. While idling it prints each new loading screen, and stops at game start, at the first
 * dialog, or when Launch.idleUntil gives up. It then prints the final screen, and for a started
 * game plays the script's init call to show the loading image's change. Last it lists every file
 * under the preload path with its size, and the cached resource version and URL.
 */
package com.midalor.hxxy;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * The start: runs the launcher activity as Android would, against the update server in
 * raw/config.json, and prints what the screen and the app's files show. Run with -Dtest=LauncherStart.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStart {
    /**
     * Last screen text printed, so each distinct screen is printed once however many polls see it.
     */
    private String lastScreen = "";

    @Test
    public void start() {
        // Sends Robolectric's log output, the engine's lines included, to standard output
        // alongside the SCREEN lines.
        ShadowLog.stream = System.out;
        final MainActivity activity = Launch.start();
        // The result is ignored: a timeout falls through to the still-launching report below.
        Launch.idleUntil(new Launch.Condition() {
            @Override
            public boolean holds() {
                printLabels(activity);
                return Launch.gameStarted(activity) || ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("SCREEN dialog: " + ShadowAlertDialog.getShownDialogs().size() + " shown, last says \""
                    + ((TextView) dialog.findViewById(android.R.id.message)).getText() + "\"");
        } else if (Launch.gameStarted(activity)) {
            View loadingImage = Launch.engine(activity).getRootFrameLayout().getChildAt(0);
            System.out.println("SCREEN game: the engine's layout is the screen, game URL "
                    + ContextHelper.getEgretGameUrl() + ", loading image " + visibility(loadingImage));
            Launch.engine(activity).callFromScript("nativeJsInitFinish", "");
            System.out.println("SCREEN after the script's nativeJsInitFinish: loading image " + visibility(loadingImage));
        } else {
            System.out.println("SCREEN still launching");
        }

        System.out.println("FILES in " + ContextHelper.getPreloadPath() + ":");
        printFiles(new File(ContextHelper.getPreloadPath()), "");
        System.out.println("cached resource version: " + ContextHelper.getCacheResVer()
                + ", resource URL: " + ContextHelper.getCacheResUrl());
    }

    private void printLabels(MainActivity activity) {
        TextView label = (TextView) activity.findViewById(R.id.loadingLabel);
        TextView percent = (TextView) activity.findViewById(R.id.loadingPercentLabel);
        // Returns without printing when the launch layout's label is not in the activity's views.
        if (label == null) {
            return;
        }
        // Label text, then two spaces and the percent text only while the percent label is
        // visible.
        String screen = label.getText() + (percent.getVisibility() == View.VISIBLE ? "  " + percent.getText() : "");
        if (!screen.equals(lastScreen)) {
            lastScreen = screen;
            System.out.println("SCREEN " + screen);
        }
    }

    private static String visibility(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    /**
     * Walks the tree depth first, each folder's entries sorted, so the listing is stable between
     * runs. listFiles gives null for a missing folder or a plain file, which ends that branch.
     */
    private static void printFiles(File dir, String prefix) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        java.util.Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                printFiles(file, prefix + file.getName() + "/");
            } else {
                System.out.println("  " + prefix + file.getName() + " (" + file.length() + " bytes)");
            }
        }
    }
}
