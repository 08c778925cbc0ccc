package com.midalor.hxxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.midalor.hxxy.util.FileUtil;
import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private static final String GAME = "http/127.0.0.1#0A18321/game/";
    private static final String APP_URL = "http://127.0.0.1:18321/app.apk";

    /**
     * Path-to-body map the dispatcher answers from; each request looks it up afresh, so a test can
     * add or remove files while the server runs.
     */
    private final Map<String, String> files = new HashMap<String, String>();
    /**
     * Every path the server saw, in arrival order. It is filled on MockWebServer's threads, so
     * writes lock on the list.
     */
    private final List<String> requested = new ArrayList<String>();
    private MockWebServer server;

    @After
    public void tearDown() throws Exception {
        // Lets the launch's pending callbacks run here rather than in the next test.
        for (int i = 0; i < 8; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Tests that never call serve leave server null.
        if (server != null) {
            server.shutdown();
        }
    }

    /**
     * Builds version.json from the app version, the fixed APP_URL, and the resource version and
     * URL, plus a plain index.html and empty manifests under /game/. Any path not in files gets a
     * 404.
     */
    private void serve(String clientVer, String resourceVer, String resourceUrl) throws Exception {
        files.put("/version.json", "{\"clientVer\":\"" + clientVer + "\",\"clientUpdateUrl\":\"" + APP_URL
                + "\",\"resourceVer\":\"" + resourceVer + "\",\"resourceUpdateUrl\":\"" + resourceUrl + "\"}");
        files.put("/game/index.html", "<html></html>");
        files.put("/game/manifest.json", "{}");
        files.put("/game/crc32manifest.json", "{}");
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Drops one trailing '?', so a request with an empty query is recorded and looked
                // up under the plain path.
                String path = request.getPath().replaceFirst("[?]$", "");
                synchronized (requested) {
                    requested.add(path);
                }
                String body = files.get(path);
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
            }
        });
        // Bound to the host and port that APP_URL, GAME and the resource URLs name.
        server.start(InetAddress.getByName("127.0.0.1"), 18321);
    }

    /**
     * App version 1.0.0 does not force an app update. Resource version 2 differs from the cached
     * 1.0.0, so a resource update runs against /game/index.html.
     */
    private void serve() throws Exception {
        serve("1.0.0", "2", "http://127.0.0.1:18321/game/index.html");
    }

    private static File file(String relativePath) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), relativePath);
    }

    private static String text(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String string(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns at once if an older dialog is still the latest, so a test waiting for a new dialog
     * must call ShadowAlertDialog.reset first.
     */
    private static AlertDialog awaitDialog() {
        assertTrue(Launch.idleUntil(new Launch.Condition() {
            @Override
            public boolean holds() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        }));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void awaitGame(final MainActivity activity) {
        assertTrue(Launch.idleUntil(new Launch.Condition() {
            @Override
            public boolean holds() {
                return Launch.gameStarted(activity);
            }
        }));
    }

    private static MainActivity startGame() {
        MainActivity activity = Launch.start();
        awaitGame(activity);
        return activity;
    }

    /**
     * Matches whole messages only, over every log the engine has written under its tag.
     */
    private static boolean engineLogged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EgretNativeAndroid")) {
            if (item.msg.equals(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void launchScreenChecksForUpdates() throws Exception {
        // No server is started, so only the first screen is checked: the check-update label, a
        // hidden percent label and the keep-screen-on window flag.
        MainActivity activity = Launch.start();
        assertTrue(activity.findViewById(R.id.activity_launch) != null);
        assertTrue(activity.findViewById(R.id.loadingBg) != null);
        assertTrue(activity.findViewById(R.id.loadingProgress) != null);
        assertEquals(string(R.string.launch_loading_checkupdate),
                ((TextView) activity.findViewById(R.id.loadingLabel)).getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loadingPercentLabel).getVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void noOpenGlEs2StopsWithToast() throws Exception {
        serve();
        // GL version 0 stops the launch before any request, and the loading label stays empty.
        MainActivity activity = Launch.create(0).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("This device does not support OpenGL ES 2.0.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getRequestCount());
        assertEquals("", ((TextView) activity.findViewById(R.id.loadingLabel)).getText().toString());
    }

    @Test
    public void netErrorDialogRetries() throws Exception {
        // With no server listening, the update check fails and the net-error dialog shows.
        MainActivity activity = Launch.start();
        AlertDialog dialog = awaitDialog();
        assertEquals(string(R.string.launch_net_error), text(dialog));
        serve();
        // The server now runs, but version.json answers 404, so the retry fails again. The reset
        // makes awaitDialog wait for the new dialog instead of returning the first.
        String version = files.remove("/version.json");
        ShadowAlertDialog.reset();
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        dialog = awaitDialog();
        assertEquals(string(R.string.launch_net_error), text(dialog));
        // With version.json back, the positive button's retry goes through to the game.
        files.put("/version.json", version);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        awaitGame(activity);
    }

    @Test
    public void newerMajorOrMinorForcesAppUpdate() throws Exception {
        // Server app version 1.3.0 against the app's 1.2.0, the cached default PartsTest shows:
        // the minor part differs, so the new-app dialog shows. Its positive button opens
        // clientUpdateUrl in an ACTION_VIEW intent, and the game never starts.
        serve("1.3.0", "1.0.0", "http://127.0.0.1:18321/game/index.html");
        MainActivity activity = Launch.start();
        AlertDialog dialog = awaitDialog();
        assertEquals(string(R.string.launch_newapp), text(dialog));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(APP_URL, intent.getDataString());
        assertFalse(Launch.gameStarted(activity));
    }

    @Test
    public void newerLastPartDoesNotForceAppUpdate() throws Exception {
        // 1.2.1 against 1.2.0 differs only in the last part, so no dialog shows and the game
        // starts.
        serve("1.2.1", "1.0.0", "http://127.0.0.1:18321/game/index.html");
        startGame();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void resourceUpdateDownloadsChangedFiles() throws Exception {
        serve();
        // a.js changes crc from the cached 11 to 22, b.js keeps crc 1, c.js has t set to 1, and
        // ../x.js points outside the game folder. Only a_22.js is fetched, as name_crc.ext. The
        // old a_11.js is removed, b_1.js stays, the manifest is replaced, and the resource version
        // becomes 2.
        files.put("/game/crc32manifest.json", "{\"a.js\":{\"c\":\"22\",\"l\":1,\"t\":0},\"b.js\":{\"c\":\"1\",\"l\":1,\"t\":0},"
                + "\"c.js\":{\"c\":\"3\",\"l\":1,\"t\":1},\"../x.js\":{\"c\":\"4\",\"l\":1,\"t\":0}}");
        files.put("/game/a_22.js", "a");
        FileUtil.saveFile(file(GAME + "crc32manifest.json").getPath(), "{\"a.js\":{\"c\":\"11\"},\"b.js\":{\"c\":\"1\"}}");
        FileUtil.saveFile(file(GAME + "a_11.js").getPath(), "old");
        FileUtil.saveFile(file(GAME + "b_1.js").getPath(), "b");

        startGame();
        assertTrue(requested.contains("/game/a_22.js"));
        assertFalse(requested.contains("/game/b_1.js"));
        assertFalse(requested.contains("/game/c_3.js"));
        assertFalse(requested.contains("/x_4.js"));
        assertEquals("a", FileUtil.loadFileForString(file(GAME + "a_22.js").getPath()));
        assertEquals("<html></html>", FileUtil.loadFileForString(file(GAME + "index.html").getPath()));
        assertTrue(file(GAME + "manifest.json").exists());
        assertFalse(file(GAME + "a_11.js").exists());
        assertTrue(file(GAME + "b_1.js").exists());
        assertEquals(files.get("/game/crc32manifest.json"), FileUtil.loadFileForString(file(GAME + "crc32manifest.json").getPath()));
        assertEquals("2", ContextHelper.getCacheResVer());
    }

    @Test
    public void resourceUpdateWithNothingChangedFetchesOnlyManifestAndHtml() throws Exception {
        serve();
        startGame();
        assertEquals(4, requested.size());
        assertTrue(requested.contains("/game/index.html"));
        assertTrue(requested.contains("/game/manifest.json"));
        assertEquals("2", ContextHelper.getCacheResVer());
    }

    @Test
    public void failedDownloadShowsNetError() throws Exception {
        serve();
        // The manifest lists a_22.js, but the server has no such file, so the download fails. The
        // net-error dialog shows, the game stays stopped, and the cached resource version stays
        // 1.0.0, so the next try updates again.
        files.put("/game/crc32manifest.json", "{\"a.js\":{\"c\":\"22\",\"l\":1,\"t\":0}}");
        MainActivity activity = Launch.start();
        AlertDialog dialog = awaitDialog();
        assertEquals(string(R.string.launch_net_error), text(dialog));
        assertFalse(Launch.gameStarted(activity));
        assertEquals("1.0.0", ContextHelper.getCacheResVer());

        // Once the file exists, the retry downloads it, starts the game and records version 2.
        files.put("/game/a_22.js", "a");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        awaitGame(activity);
        assertEquals("2", ContextHelper.getCacheResVer());
    }

    @Test
    public void sameResourceVersionDownloadsNothing() throws Exception {
        // The resource version equals the cached 1.0.0, so version.json is the only request.
        serve("1.0.0", "1.0.0", "http://127.0.0.1:18321/game/index.html");
        startGame();
        assertEquals(1, requested.size());
    }

    @Test
    public void movedResourceUrlRenamesTheGameFolder() throws Exception {
        // Same version on both sides, but the cached URL sits under old/game. The cached files
        // move to the new/game folder, the old folder goes, and the new URL is stored.
        serve("1.0.0", "1.0.0", "http://127.0.0.1:18321/new/game/index.html");
        RuntimeEnvironment.getApplication().getSharedPreferences("HXXYPreferences", Context.MODE_PRIVATE).edit()
                .putString("cacheResUrl", "http://127.0.0.1:18321/old/game/index.html").commit();
        FileUtil.saveFile(file("http/127.0.0.1#0A18321/old/game/a.js").getPath(), "a");
        startGame();
        assertTrue(file("http/127.0.0.1#0A18321/new/game/a.js").exists());
        assertFalse(file("http/127.0.0.1#0A18321/old").exists());
        assertEquals("http://127.0.0.1:18321/new/game/index.html", ContextHelper.getCacheResUrl());
    }

    @Test
    public void movedResourceUrlFromOutsideAGameFolderKeepsTheCachedUrl() throws Exception {
        // The cached URL's page sits directly under old/, not in a game folder, so the stored URL
        // is left as it was.
        serve("1.0.0", "1.0.0", "http://127.0.0.1:18321/new/game/index.html");
        RuntimeEnvironment.getApplication().getSharedPreferences("HXXYPreferences", Context.MODE_PRIVATE).edit()
                .putString("cacheResUrl", "http://127.0.0.1:18321/old/index.html").commit();
        startGame();
        assertEquals("http://127.0.0.1:18321/old/index.html", ContextHelper.getCacheResUrl());
    }

    @Test
    public void gameStartsAndAnswersScriptCalls() throws Exception {
        serve();
        MainActivity activity = startGame();
        // The engine root's first child is the loading image, shown until the script reports its
        // init.
        View loadingImage = Launch.engine(activity).getRootFrameLayout().getChildAt(0);
        assertEquals(View.VISIBLE, loadingImage.getVisibility());
        assertTrue(engineLogged("initialize http://127.0.0.1:18321/game/index.html preloadPath:" + ContextHelper.getPreloadPath()));

        // Plays the script's calls into native: nativeJsInitFinish hides the loading image, and
        // RuntimeCopyClipboard puts its message on the clipboard. callJsInterface goes the other
        // way, to the engine's callExternalInterface.
        Launch.engine(activity).callFromScript("nativeJsInitFinish", "");
        assertEquals(View.GONE, loadingImage.getVisibility());
        Launch.engine(activity).callFromScript("RuntimeCopyClipboard", "code 42");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        activity.callJsInterface("event", "hello");
        assertTrue(engineLogged("callExternalInterface event: hello"));
    }

    @Test
    public void backKeyAsksBeforeExit() throws Exception {
        MainActivity activity = Launch.start();
        // Back is consumed and asks first. The negative button keeps the activity running; the
        // positive one finishes it and tells the engine to exit.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.game_exitcfm), text(dialog));
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertTrue(engineLogged("exitGame"));
    }

    @Test
    public void pauseAndResumeReachTheEngine() throws Exception {
        ActivityController<MainActivity> controller = Launch.create(0x20000).setup();
        // setup already resumes the activity once, so the log is cleared to count only this pause
        // and resume.
        ShadowLog.clear();
        controller.pause().resume();
        assertTrue(engineLogged("pause"));
        assertTrue(engineLogged("resume"));
    }

    @Test
    public void permissionAnswer() throws Exception {
        MainActivity activity = Launch.create(0x20000).setup().get();
        String[] permissions = {"android.permission.CAMERA"};
        // Request code 111 with a denied permission shows the permission-error dialog, whose
        // positive button finishes the activity.
        activity.onRequestPermissionsResult(111, permissions, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.launch_permission_error), text(dialog));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        // A granted answer continues the launch, so a server must be up for the update check.
        serve();
        activity.onRequestPermissionsResult(111, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        awaitGame(activity);
    }
}
