/*
 * Tests the launcher's helpers one at a time on a bare Activity instead of MainActivity:
 * ContextHelper's cached values and paths, FileUtil's reads, writes and unzip, OkHttpHelper's
 * requests and callbacks, SimpleDownloader's retries, and SimpleJson and RawConfig reads. setUp
 * clears ContextHelper's once-per-JVM flag and initialises it with the fresh activity, and each
 * test gets its own MockWebServer on a free port. Callbacks append to results, and awaitResults
 * pumps the main looper until enough have arrived.
 */
package com.midalor.hxxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.midalor.hxxy.config.RawConfig;
import com.midalor.hxxy.config.SimpleJson;
import com.midalor.hxxy.util.FileUtil;
import com.midalor.hxxy.util.OkHttpHelper;
import com.midalor.hxxy.util.SimpleDownloader;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {
    /**
     * Collected callback outcomes. onFailure records where it ran, so a failure delivered off the
     * main looper would show up as a different string.
     */
    private final List<Object> results = new ArrayList<Object>();
    private MockWebServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Launch.set(ContextHelper.class, null, "sInited", false);
        activity = Robolectric.buildActivity(Activity.class).create().get();
        ContextHelper.init(activity);
        server = new MockWebServer();
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Fails the test if count results have not arrived within Launch.idleUntil's limit.
     */
    private void awaitResults(final int count) {
        assertTrue(Launch.idleUntil(new Launch.Condition() {
            @Override
            public boolean holds() {
                return results.size() >= count;
            }
        }));
    }

    private OkHttpHelper.OkHttpCallback<Object> callback() {
        return new OkHttpHelper.OkHttpCallback<Object>(activity) {
            @Override
            public void onFailure(Request request, Exception e) {
                results.add(Looper.myLooper() == Looper.getMainLooper() ? "failure" : "failure off the main thread");
            }

            @Override
            public void onResponse(Response response, Object responseData) {
                results.add(responseData);
            }
        };
    }

    @Test
    public void contextHelperCachedVersionsFallBackAndAreWrittenBack() {
        assertEquals("1.2.0", ContextHelper.getCacheAppVer());
        assertEquals("1.2.0", ContextHelper.getSPString(activity, "cacheAppVer"));
        assertEquals("1.0.0", ContextHelper.getCacheResVer());
        assertEquals("1.0.0", ContextHelper.getSPString(activity, "cacheResVer"));
        ContextHelper.setCacheResVer("3");
        assertEquals("3", ContextHelper.getCacheResVer());
        assertEquals("", ContextHelper.getCacheResUrl());
        assertEquals(0, ContextHelper.getSPLong(activity, "t"));
        ContextHelper.putSPLong(activity, "t", 7);
        assertEquals(7, ContextHelper.getSPLong(activity, "t"));

        ContextHelper.initEgretGameUrl("http://h:81/a/game/index.html");
        assertEquals(ContextHelper.getPreloadPath() + "http/h#0A81/a/game/x.js", ContextHelper.getWritableFullPath("x.js"));
        final boolean[] ran = {false};
        // runOnUiThread posts rather than running inline, even from the main thread, so the flag
        // stays false until the looper idles.
        ContextHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ran[0] = true;
            }
        });
        assertFalse(ran[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ran[0]);
    }

    @Test
    public void fileUtilReadsWritableFolderBeforeAssets() {
        // A relative name is looked up in the writable folder first, then in the assets. A missing
        // file reads as an empty string, and a saved writable copy wins over the asset.
        assertTrue(FileUtil.exsits("crc32manifest.json"));
        assertFalse(FileUtil.exsits("missing.json"));
        assertEquals("{}", FileUtil.loadFileForString("crc32manifest.json").trim());
        assertEquals("", FileUtil.loadFileForString("missing.json"));
        FileUtil.saveFile(ContextHelper.getWritableFullPath("crc32manifest.json"), "{\"a\":1}");
        assertEquals("{\"a\":1}", FileUtil.loadFileForString("crc32manifest.json"));
    }

    @Test
    public void fileUtilUnzipSkipsEntriesLeavingTheFolder() throws Exception {
        File dir = new File(activity.getFilesDir(), "zip");
        File zip = new File(dir, "res.zip");
        dir.mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // The ../evil.txt entry would land outside the zip's folder, so unzip skips it. a/b.txt
        // lands beside the zip, and the zip is deleted afterwards.
        out.putNextEntry(new ZipEntry("../evil.txt"));
        out.write('x');
        out.putNextEntry(new ZipEntry("a/b.txt"));
        out.write('b');
        out.close();

        FileUtil.unzip(zip);
        assertEquals("b", FileUtil.loadFileForString(new File(dir, "a/b.txt").getPath()));
        assertFalse(new File(activity.getFilesDir(), "evil.txt").exists());
        assertFalse(zip.exists());
    }

    @Test
    public void okHttpHelperRequests() throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("k", "v&w=#");
        server.enqueue(new MockResponse().setBody("got"));
        server.enqueue(new MockResponse().setBody("posted"));
        server.enqueue(new MockResponse().setBody("apk"));
        OkHttpHelper http = OkHttpHelper.getInstance();

        http.get(server.url("/v?a=1").toString(), params, callback());
        awaitResults(1);
        // Parameters are URL-encoded and joined to an existing query with &: k=v&w=# becomes
        // k=v%26w%3D%23.
        assertEquals("/v?a=1&k=v%26w%3D%23", server.takeRequest().getPath());
        http.post(server.url("/p").toString(), params, callback());
        awaitResults(2);
        assertEquals("k=v%26w%3D%23", server.takeRequest().getBody().readUtf8());
        // getDownloadApk hands the body over as bytes, unlike get and post, which give text.
        http.getDownloadApk(server.url("/apk").toString(), null, callback());
        awaitResults(3);
        assertEquals("got", results.get(0));
        assertEquals("posted", results.get(1));
        assertArrayEquals("apk".getBytes(), (byte[]) results.get(2));

        // With the server down, each of the three request kinds reports failure on the main
        // looper.
        server.shutdown();
        http.get(server.url("/v").toString(), callback());
        http.getImage(server.url("/i").toString(), null, callback());
        http.getDownloadApk(server.url("/apk").toString(), null, callback());
        awaitResults(6);
        assertEquals("[failure, failure, failure]", results.subList(3, 6).toString());
    }

    @Test
    public void simpleDownloaderReportsAFileFailingFourTimesOnceThenFinishes() {
        // Every request answers 500. The downloader tries the file four times, then reports one
        // error and finishes, never a success.
        for (int i = 0; i < 4; i++) {
            server.enqueue(new MockResponse().setResponseCode(500));
        }
        SimpleDownloader downloader = new SimpleDownloader();
        downloader.setDownloadCallback(new SimpleDownloader.DownloadCallback() {
            @Override
            public void onStart() {
                results.add("start");
            }

            @Override
            public void onFileProgress(String name, int progress, int whole) {
            }

            @Override
            public void onFileSucceed(String name) {
                results.add("succeed");
            }

            @Override
            public void onFileError(String name) {
                results.add("error");
            }

            @Override
            public void onFinish() {
                results.add("finish");
            }
        });
        downloader.addDownloadTask(server.url("/f").toString(), new File(activity.getFilesDir(), "f").getPath());
        downloader.startDownload();
        awaitResults(3);
        assertEquals("[start, error, finish]", results.toString());
        assertEquals(4, server.getRequestCount());
    }

    @Test
    public void jsonReadsWithDefaults() {
        SimpleJson json = SimpleJson.createFromStr("{\"s\":\"x\",\"n\":\"5\",\"o\":{\"c\":\"1\"}}");
        assertEquals("x", json.getString("s", "d"));
        assertEquals("d", json.getString("missing", "d"));
        // getInt parses the numeric string "5", getBool of "x" gives false, and getJsonObject of a
        // string value gives null.
        assertEquals(5, json.getInt("n", 0));
        assertFalse(json.getBool("s", false));
        assertEquals("1", json.getJsonObject("o").optString("c"));
        assertEquals(null, json.getJsonObject("s"));
        assertEquals(3, json.getKeys().size());

        // Invalid JSON leaves empty content and no keys instead of throwing.
        SimpleJson bad = SimpleJson.createFromStr("not json");
        assertEquals("", bad.getContent());
        assertTrue(bad.getKeys().isEmpty());

        RawConfig config = new RawConfig().load(activity, "config", "raw");
        assertTrue(config.getString("updateUrl", "").startsWith("http://127.0.0.1:"));
        assertEquals(4, config.getInt("missing", 4));
        // A missing raw resource, or a drawable that is not JSON, leaves the config empty, so
        // reads return their defaults.
        assertEquals("d", new RawConfig().load(activity, "nothing", "raw").getString("updateUrl", "d"));
        assertTrue(new RawConfig().load(activity, "loading", "drawable").getBool("checkUpdate", true));
    }
}
