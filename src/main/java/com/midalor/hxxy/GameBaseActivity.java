/*
 * Runs a launcher screen that checks a remote version file, then syncs game resources into a
 * writable folder before handing control to an Egret native player. The flow runs onCreate, then
 * startLaunch, checkUpdate, checkAppUpdate and checkResUpdate, then either checkDiffRes with
 * downloadStart or downloadManifestAndHtml, or checkMissFiles, and finally downloadFinish and
 * finishLaunch. Each network step calls the next from its callback, and each failure shows a
 * dialog whose button retries the same step. Shared state is the parsed VersionData plus the
 * cached local and fetched CRC manifests, which downloadFinish saves and swaps once files are in
 * place.
 */
package com.midalor.hxxy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.midalor.hxxy.config.SimpleJson;
import com.midalor.hxxy.util.FileUtil;
import com.midalor.hxxy.util.JsonHelper;
import com.midalor.hxxy.util.OkHttpHelper;
import com.midalor.hxxy.util.SimpleDownloader;

import java.util.ArrayList;
import java.util.Arrays;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONObject;

/**
 * Subclasses supply the version file URL and react to two milestones: the update check finishing
 * and the JS side reporting that init is done.
 */
public abstract class GameBaseActivity extends Activity {

    // 请求权限所需要的参数;
    private static String[] permissions = {};

    /**
     * Fields parsed from the server version JSON in checkUpdate; any missing key becomes an empty
     * string.
     */
    private class VersionData {
        String clientVer;
        String clientUpdateUrl;

        String resourceVer;
        String resourceUpdateUrl;
        /**
         * Prefix of resourceUpdateUrl up to and including its last slash, or empty if it has no
         * slash; getFullResUrl appends relative names to it.
         */
        public String resourceUpdateUrlParent;
        String resReviewUpdateUrl;
    }

    /**
     * Created in onCreate; if the GL check fails, onCreate returns early but the field is still
     * set, so the lifecycle calls below do not hit null.
     */
    private EgretNativeAndroid nativeAndroid;

    /**
     * Side output of compareVersion, read by checkAppUpdate right after the call, so the call must
     * come first.
     */
    private boolean _forceUpdate;
    /**
     * Relative names used both for local files and, through getFullResUrl, as paths under the
     * remote resource folder.
     */
    private String Crc32ManifestPath = "crc32manifest.json";
    private String JsManifestPath = "manifest.json";
    private String IndexHtmlPath = "index.html";

    private VersionData _versionData;
    /**
     * Lazily loaded from disk by getLocalManifest, then replaced by _newManifest once a download
     * round finishes.
     */
    private SimpleJson _localManifest;
    /**
     * Set only when a fresh manifest is fetched in checkResUpdate; it stays null on the path where
     * resource versions already match.
     */
    private SimpleJson _newManifest;

    private ImageView loadingBg;
    private ProgressBar loadingProgress;
    private TextView loadingLabel;
    private TextView loadingPercentLabel;
    /**
     * Full-screen cover added by startJsGame and hidden when JS sends nativeJsInitFinish.
     */
    private ImageView mDynamicLoadView;

    /**
     * Sets up the launch layout and player, and on API 23 and above stops to wait for permissions
     * if any are missing. Otherwise it queues startLaunch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        loadingBg = findViewById(R.id.loadingBg);
        loadingProgress = findViewById(R.id.loadingProgress);
        loadingLabel = findViewById(R.id.loadingLabel);
        loadingPercentLabel = findViewById(R.id.loadingPercentLabel);
        // The percent label stays hidden until downloadStart shows it.
        loadingPercentLabel.setVisibility(View.INVISIBLE);

        nativeAndroid = new EgretNativeAndroid(this);

        // Without GL ES 2.0 support the launch flow is never started, so the activity stays on the
        // loading layout.
        if (nativeAndroid.checkGlEsVersion()) {
        } else {
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.",
                    Toast.LENGTH_LONG).show();
            return;
        }

        /**
         * Set Native Dubug Config
         */
        nativeAndroid.config.showFPS = false;
        // These config values are set here, before any call to initialize in startJsGame.
        nativeAndroid.config.fpsLogTime = 30;
        nativeAndroid.config.disableNativeRender = true;
        nativeAndroid.config.clearCache = false;
        nativeAndroid.config.loadingTimeout = 0;

        // Must run before startLaunch, which reads the SDK config and paths through ContextHelper.
        ContextHelper.init(this);

        // 安卓6.0权限请求;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The first missing permission requests the whole array with code 111 and returns, so
            // launch resumes only from onRequestPermissionsResult.
            for (int i = 0; i < permissions.length; i++) {
                int result = checkSelfPermission(permissions[i]);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    // 没有申请相应权限
                    requestPermissions(permissions, 111);
                    return;
                }
            }
        }

        // Posting defers startLaunch until after onCreate returns, so it runs on a later pass of
        // the main thread's message loop.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                startLaunch();
            }
        });

    }

    /**
     * A single denial shows a dialog that closes the activity; launch continues only when every
     * result is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 111 is the request code passed to requestPermissions in onCreate.
        if (requestCode == 111) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    ContextHelper.showDialogYes(this, R.string.launch_permission_error,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                    return;
                }
            }
            startLaunch();
        }
    }

    /**
     * Back is consumed and turned into a confirm dialog; the positive button stops the player and
     * closes the activity, the negative one does nothing.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            ContextHelper.showDialog(this, R.string.game_exitcfm,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            nativeAndroid.exitGame();
                            finish();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }
            );
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps the player's pause and resume in step with the activity's lifecycle.
        nativeAndroid.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        nativeAndroid.resume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Initializes the player with the game URL stored by ContextHelper. On failure it shows a
     * toast and keeps the current screen. On success it swaps the content view for the player's
     * root layout and lays a center-cropped loading image on top.
     */
    public void startJsGame() {
        if (!nativeAndroid.initialize(ContextHelper.getEgretGameUrl())) {
            Toast.makeText(this, "Initialize native failed.",
                    Toast.LENGTH_LONG).show();
            return;
        }

        FrameLayout rootFrameLayout = nativeAndroid.getRootFrameLayout();
        setContentView(rootFrameLayout);

        ImageView imageView = new ImageView(this);
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(fl);

        imageView.setImageResource(R.drawable.loading);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Added last, so it draws above the player's own views until it is hidden.
        rootFrameLayout.addView(imageView);

        mDynamicLoadView = imageView;
    }

    /**
     * Sends an event and message string to the JS side by name.
     */
    public void callJsInterface(String event, String msg) {
        nativeAndroid.callExternalInterface(event, msg);
    }

    /**
     * Registers a native handler that JS can call by event name; finishLaunch uses this for two
     * events.
     */
    public void setJsInterface(String event, INativePlayer.INativeInterface callback) {
        nativeAndroid.setExternalInterface(event, callback);
    }

    /**
     * URL of the JSON version file fetched by checkUpdate.
     */
    protected abstract String getUpdateUrl();

    private void startLaunch() {
        // The SDK config key checkUpdate defaults to true; when false, all network checks are
        // skipped and launch finishes at once.
        boolean checkUpdate = ContextHelper.getSdkConfig().getBool("checkUpdate", true);
        if (checkUpdate) {
            checkUpdate();
        } else {
            finishLaunch();
        }
    }

    /**
     * Final step of every launch path: it points the player at the preload folder, hides the
     * loading widgets, registers the JS handlers and then tells the subclass.
     */
    private void finishLaunch() {
        // Set before onCheckUpdateFinish, so a subclass that then calls startJsGame initializes
        // with this preload path.
        nativeAndroid.config.preloadPath = ContextHelper.getPreloadPath();

        loadingProgress.setVisibility(View.INVISIBLE);
        loadingLabel.setVisibility(View.INVISIBLE);
        loadingPercentLabel.setVisibility(View.INVISIBLE);

        // JS calls this once its init is done; it drops the cover image, if present, and notifies
        // the subclass.
        setJsInterface("nativeJsInitFinish", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String msg) {
                if (null != mDynamicLoadView) {
                    mDynamicLoadView.setVisibility(View.GONE);
                }
                onJSInitFinish();
            }
        });

        // Copies the message text from JS to the system clipboard as plain text.
        setJsInterface("RuntimeCopyClipboard", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String msg) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Label", msg);
                clipboard.setPrimaryClip(clip);
            }
        });

        onCheckUpdateFinish();
    }

    protected abstract void onJSInitFinish();

    protected abstract void onCheckUpdateFinish();

    // -1: 前者版本旧, 0: 相同, 1: 前者版本新; 非末位版本号更新时需要强制更新
    private int compareVersion(String serverVer, String localVer) {
        // Compares dotted numeric versions part by part after padding the shorter one with zeros.
        // Example: server 1.2.0 against local 1.1.5 pads nothing, ties at 1, then 2 > 1 at index
        // 1; index 1 is not the last, so it sets force and returns 1. Server 1.1.6 against local
        // 1.1.5 returns 1 without force, and 1.2 against 1.2.0 returns 0. A part that is not an
        // integer throws NumberFormatException.
        _forceUpdate = false;

        String[] sRemotes = serverVer.split("[.]");
        String[] sLocals = localVer.split("[.]");
        // The longer array sets the count, so missing trailing parts count as 0.
        int count = Math.max(sRemotes.length, sLocals.length);
        ArrayList<String> serverArray = new ArrayList<String>(Arrays.asList(sRemotes));
        ArrayList<String> localArray = new ArrayList<String>(Arrays.asList(sLocals));
        while (serverArray.size() < count)
            serverArray.add("0");
        while (localArray.size() < count)
            localArray.add("0");

        for (int i = 0; i < count; i++) {
            int serverPart = Integer.parseInt(serverArray.get(i));
            int localPart = Integer.parseInt(localArray.get(i));

            if (serverPart > localPart) {
                // Only a newer part before the last one makes the update forced.
                if (i != count - 1) {
                    _forceUpdate = true;
                }
                return 1;
            } else if (serverPart < localPart) {
                return -1;
            }
        }

        return 0;
    }

    protected void setLoadingTextVisible(boolean isVisible) {
        if (isVisible) {
            loadingLabel.setVisibility(View.VISIBLE);
        } else {
            loadingLabel.setVisibility(View.INVISIBLE);
        }
    }

    protected void setLoadingText(String text) {
        loadingLabel.setText(text);
    }

    protected void setLoadingGroupGone() {
        loadingProgress.setVisibility(View.GONE);
        loadingLabel.setVisibility(View.GONE);
        loadingPercentLabel.setVisibility(View.GONE);
    }

    /**
     * For example, with a parent of x/game/, the name index.html gives x/game/index.html.
     */
    private String getFullResUrl(String url) {
        return _versionData.resourceUpdateUrlParent + url;
    }

    // 首次预置文件没有hash码, 需要获取真实的文件名字
    private synchronized String getRealFilePath(String fileName, JSONObject config) {
        // A key absent from a manifest yields an empty name, which never equals a real name, so
        // that file counts as changed.
        if (config == null) {
            return "";
        }

        // Inserts the manifest's c value before the extension: main.js with c ab12 gives
        // main_ab12.js. The name needs a dot, or substring throws. It is synchronized because
        // checkDiffRes calls it from a worker thread.
        int pos = fileName.lastIndexOf(".");
        String main = fileName.substring(0, pos);
        String tail = fileName.substring(pos);

        String crc = JsonHelper.getString(config, "c", "");
        return main + "_" + crc + tail;
    }

    // 清单中的文件名必须是可写目录下的相对路径
    private static boolean isContainedName(String name) {
        // Rejects absolute paths, anything with a drive colon, and any .. segment split on either
        // slash. So ../a.js and C:a.js fail, while js/a.js passes.
        if (name.startsWith("/") || name.startsWith("\\") || name.indexOf(':') != -1) {
            return false;
        }
        for (String part : name.split("[/\\\\]")) {
            if (part.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the saved CRC manifest once and caches it; if the file text is empty, it returns null
     * and tries again on the next call.
     */
    private SimpleJson getLocalManifest() {
        if (null == _localManifest) {
            String str = FileUtil.loadFileForString(Crc32ManifestPath);
            if (!str.equals("")) {
                _localManifest = SimpleJson.createFromStr(str);
            }
        }
        return _localManifest;
    }

    // 有可能需要改新目录
    private void renameWritablePath() {
        // Stores the game URL, and when the resource URL changed since the last launch, it moves
        // the old cached game folder to the new path so files already downloaded are kept.
        String lastResourceUrl = ContextHelper.getCacheResUrl();

        String resourceUrl = _versionData.resourceUpdateUrl;
        // Any resource URL not ending in game/index.html is logged and skipped, so the game URL is
        // not updated either.
        if (!resourceUrl.endsWith("game/index.html")) {
            Log.e(TAG, "renameWritablePath resourceUrl Error:" + resourceUrl);
            return;
        }

        // Stored before any rename, so ContextHelper's derived paths match the new URL.
        ContextHelper.initEgretGameUrl(resourceUrl);

        // 首次缓存
        if (lastResourceUrl.equals("")) {
            // On the first launch, the current URL is cached, so the compare below finds no
            // change.
            lastResourceUrl = resourceUrl;
            ContextHelper.setCacheResUrl(lastResourceUrl);
        }

        if (!lastResourceUrl.equals(resourceUrl)) {
            String currPath = ContextHelper.getWritablePath();
            String lastPath = ContextHelper.getPreloadPath() + ContextHelper.getEgretRelateRootPath(lastResourceUrl);
            // 重命名路径
            int posCurr = currPath.lastIndexOf("game/");
            // Both paths are cut just before their last game/ segment, so the folder that holds
            // game is what gets renamed.
            int posLast = lastPath.lastIndexOf("game/");
            if (-1 == posCurr || -1 == posLast) {
                Log.e(TAG, "renameWritablePath renameFile Error current:" + resourceUrl + "last:" + lastResourceUrl);
            } else {
                String currGamePath = currPath.substring(0, posCurr);
                String lastGamePath = lastPath.substring(0, posLast);

                // The cached URL is updated only when both paths had a game/ segment and the
                // rename was attempted.
                FileUtil.renameFile(lastGamePath, currGamePath);
                ContextHelper.setCacheResUrl(resourceUrl);
            }
        }
    }

    ///////////////////////////////////////////////////////
    // checkupdate
    private void checkUpdate() {
        // Fetches the version JSON, fills VersionData, fixes the cache folder and moves to the app
        // version check; on failure, a dialog button re-runs this whole step.
        setLoadingText(getResources().getString(R.string.launch_loading_checkupdate));

        String url = getUpdateUrl();
        OkHttpHelper.getInstance().get(url, new OkHttpHelper.OkHttpCallback(this) {
            @Override
            public void onResponse(Response response, Object body) {
                String str = (String) body;
                SimpleJson config = SimpleJson.createFromStr(str);

                VersionData obj = new VersionData();
                obj.clientVer = config.getString("clientVer", "");
                obj.clientUpdateUrl = config.getString("clientUpdateUrl", "");
                obj.resourceVer = config.getString("resourceVer", "");
                obj.resourceUpdateUrl = config.getString("resourceUpdateUrl", "");
                obj.resReviewUpdateUrl = config.getString("resReviewUpdateUrl", "");
                obj.resourceUpdateUrlParent = "";
                // For example, x/game/index.html gives the parent x/game/.
                int index = obj.resourceUpdateUrl.lastIndexOf("/");
                if (-1 != index) {
                    obj.resourceUpdateUrlParent = obj.resourceUpdateUrl.substring(0, index + 1);
                }
                _versionData = obj;

                // Must follow the assignment of _versionData, which renameWritablePath and every
                // later step read.
                renameWritablePath();
                checkAppUpdate();
            }

            @Override
            public void onFailure(Request request, Exception error) {
                ContextHelper.showDialogYes(GameBaseActivity.this, R.string.launch_net_error,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                checkUpdate();
                            }
                        });
            }
        });
    }

    /**
     * Blocks on a dialog only when the server client version is newer, the bump is forced and an
     * update URL is given; otherwise it moves on to resources.
     */
    private void checkAppUpdate() {
        String localAppVer = ContextHelper.getCacheAppVer();
        if (compareVersion(_versionData.clientVer, localAppVer) > 0 && _forceUpdate && !"".equals(_versionData.clientUpdateUrl)) {
            // The button only opens the URL in a viewer and never calls checkResUpdate, so launch
            // stops here while a forced app update is pending.
            ContextHelper.showDialogYes(this, R.string.launch_newapp, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Uri uri = Uri.parse(_versionData.clientUpdateUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });
        } else {
            checkResUpdate();
        }
    }

    /**
     * If the cached resource version is set and matches the server's, it goes to checkMissFiles;
     * otherwise it fetches the server CRC manifest and diffs it against the local one.
     */
    private void checkResUpdate() {
        String localResVer = ContextHelper.getCacheResVer();
        if (!localResVer.equals("") && localResVer.equals(_versionData.resourceVer)) {
            checkMissFiles();
        } else {
            String url = getFullResUrl(Crc32ManifestPath);
            OkHttpHelper.getInstance().get(url, new OkHttpHelper.OkHttpCallback(this) {
                @Override
                public void onResponse(Response response, Object body) {
                    String str = (String) body;
                    SimpleJson config = SimpleJson.createFromStr(str);

                    SimpleJson local = getLocalManifest();
                    // Kept for downloadFinish, which saves it as the new local manifest after
                    // files are fetched.
                    _newManifest = config;
                    checkDiffRes(config, local);
                }

                @Override
                public void onFailure(Request request, Exception error) {
                    ContextHelper.showDialogYes(GameBaseActivity.this, R.string.launch_net_error,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    checkResUpdate();
                                }
                            });
                }
            });
        }
    }

    // server配置中的crc码列表与本地的作对比, 筛选出有改动的
    private void checkDiffRes(final SimpleJson newManifest, final SimpleJson localManifest) {
        // Diffs on a worker thread, then returns to the UI thread to start downloads. A key is
        // queued when its CRC-tagged name changed, its t value is 0 or absent, and its name passes
        // isContainedName.
        setLoadingText(getResources().getString(R.string.launch_loading_checkresdiff));

        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> keyList = newManifest.getKeys();
                final ArrayList<String> downloadKeyList = new ArrayList<String>();
                for (String fileName : keyList) {
                    JSONObject newConfig = newManifest.getJsonObject(fileName);
                    // A file new to the server gives a null config here and so an empty name,
                    // which marks it as changed.
                    JSONObject lastConfig = localManifest.getJsonObject(fileName);

                    String newFileName = getRealFilePath(fileName, newConfig);
                    String lastFileName = getRealFilePath(fileName, lastConfig);

                    int newType = JsonHelper.getInt(newConfig, "t", 0);
                    if (!newFileName.equals(lastFileName) && (newType == 0) && isContainedName(newFileName)) {
                        downloadKeyList.add(fileName);
                    }
                }

                // Downloader setup and UI updates must run on the main thread, so the result list
                // is handed back here.
                ContextHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int count = downloadKeyList.size();
                        if (0 == count) {
                            // With no changed files, only index.html and manifest.json are fetched
                            // again.
                            downloadManifestAndHtml();
                        } else {
                            downloadStart(downloadKeyList, newManifest);
                        }
                    }
                });
            }
        }).start();
    }

    // 资源版本相同时检查缺失文件, 目前不做检查, 直接完成
    private void checkMissFiles() {
        // Goes straight to downloadFinish through the same thread hop used by checkDiffRes.
        setLoadingText(getResources().getString(R.string.launch_loading_checkresmiss));

        final SimpleJson manifest = getLocalManifest();
        manifest.getKeys();

        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<String> downloadKeyList = new ArrayList<String>();

                ContextHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int count = downloadKeyList.size();
                        if (0 == count) {
                            downloadFinish(downloadKeyList);
                        } else {
                            downloadStart(downloadKeyList, manifest);
                        }
                    }
                });
            }
        }).start();
    }

    ///////////////////////////////////////////////////////
    // download
    // 下载清单以及html
    private void downloadManifestAndHtml() {
        // Downloads index.html and manifest.json into the writable folder; any file error turns
        // the finish into a retry dialog, otherwise it finishes with an empty key list.
        SimpleDownloader downloader = new SimpleDownloader();

        ArrayList<String> urls = new ArrayList<String>();
        urls.add(IndexHtmlPath);
        urls.add(JsManifestPath);

        // A one-element array lets the anonymous callback change a flag held by this method.
        final boolean[] bError = {false};
        downloader.setDownloadCallback(new SimpleDownloader.DownloadCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
                if (bError[0]) {
                    ContextHelper.showDialogYes(GameBaseActivity.this, R.string.launch_net_error,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    downloadManifestAndHtml();
                                }
                            });
                } else {
                    ArrayList<String> downloadKeyList = new ArrayList<>();
                    downloadFinish(downloadKeyList);
                }
            }

            @Override
            public void onFileError(String filename) {
                bError[0] = true;
            }

            @Override
            public void onFileSucceed(String filename) {

            }

            @Override
            public void onFileProgress(String filename, int progress, int whole) {

            }
        });
        for (String name : urls) {
            String from = getFullResUrl(name);
            String to = ContextHelper.getWritableFullPath(name);
            downloader.addDownloadTask(from, to);
        }

        downloader.startDownload();
    }

    /**
     * Downloads every changed file under its CRC-tagged name, plus manifest.json and index.html,
     * and shows the total size and progress. It finishes only when the success count reaches the
     * file count plus 2; otherwise it offers a retry of the whole list.
     */
    private void downloadStart(final ArrayList<String> downloadKeyList, final SimpleJson manifest) {
        loadingPercentLabel.setVisibility(View.VISIBLE);
        loadingPercentLabel.setText("0%");

        float allSizeMB = 0.0f;
        for (String name : downloadKeyList) {
            JSONObject config = manifest.getJsonObject(name);
            int size = JsonHelper.getInt(config, "l", 0);
            // Sizes come from the l value in bytes; two files of 524288 bytes give 1.0 MB.
            allSizeMB += size / (1024.0f * 1024.0f);
        }
        final float finalAllSizeMB = allSizeMB;
        final String loadingText = getResources().getString(R.string.launch_loading_downloadtext);

        // A one-element array so the callbacks can increment the shared count.
        final int[] curCount = {0};

        SimpleDownloader downloader = new SimpleDownloader();
        // The extra 2 covers the manifest.json and index.html tasks added after the loop.
        final int allCount = downloadKeyList.size() + 2;
        downloader.setDownloadCallback(new SimpleDownloader.DownloadCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinish() {
                if (curCount[0] >= allCount) {
                    downloadFinish(downloadKeyList);
                } else {
                    ContextHelper.showDialogYes(GameBaseActivity.this, R.string.launch_net_error,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    downloadStart(downloadKeyList, manifest);
                                }
                            });
                }
            }

            @SuppressLint("StringFormatMatches")
            @Override
            public void onFileSucceed(String filename) {
                curCount[0] += 1;
                // Fills the format string with total MB, files done and total files.
                setLoadingText(String.format(loadingText, finalAllSizeMB, curCount[0], allCount));

                // For example, 3 done of 4 gives 75.0%.
                float percent = (float) curCount[0] / allCount * 100;
                loadingPercentLabel.setText(String.format("%1.1f%%", percent));
            }

            @Override
            public void onFileError(String filename) {

            }

            @Override
            public void onFileProgress(String filename, int progress, int whole) {

            }
        });

        // Names that come out empty or escape the writable folder are not queued.
        for (String name : downloadKeyList) {
            JSONObject config = manifest.getJsonObject(name);
            String newFileName = getRealFilePath(name, config);
            if (!newFileName.equals("") && isContainedName(newFileName)) {
                String from = getFullResUrl(newFileName);
                String to = ContextHelper.getWritableFullPath(newFileName);
                downloader.addDownloadTask(from, to);
            }
        }

        downloader.addDownloadTask(getFullResUrl(JsManifestPath), ContextHelper.getWritableFullPath(JsManifestPath));
        downloader.addDownloadTask(getFullResUrl(IndexHtmlPath), ContextHelper.getWritableFullPath(IndexHtmlPath));
        downloader.startDownload();
    }

    /**
     * Deletes the old CRC-tagged copy of each replaced file, saves the new manifest to disk and
     * caches it, records the new resource version, and then runs finishLaunch.
     */
    private void downloadFinish(ArrayList<String> downloadKeyList) {
        String localResVer = ContextHelper.getCacheResVer();
        if (localResVer != _versionData.resourceVer) {
            // Null on the checkMissFiles path, where no new manifest was fetched, so no files are
            // deleted or saved.
            if (_newManifest != null) {
                SimpleJson localConfig = getLocalManifest();
                for (String key : downloadKeyList) {
                    JSONObject newFile = _newManifest.getJsonObject(key);
                    JSONObject lastFile = localConfig.getJsonObject(key);

                    String newFileName = getRealFilePath(key, newFile);
                    String lastFileName = getRealFilePath(key, lastFile);
                    // Only a prior file with a different name that stays inside the writable
                    // folder is deleted; first-time keys have an empty old name and are skipped.
                    if (!newFileName.equals(lastFileName) && !lastFileName.equals("") && isContainedName(lastFileName)) {
                        String fullPath = ContextHelper.getWritableFullPath(lastFileName);
                        FileUtil.removeFile(fullPath);
                    }
                }
                // Saved after the downloads, so the stored manifest names only files that were
                // fetched.
                FileUtil.saveFile(ContextHelper.getWritableFullPath(Crc32ManifestPath), _newManifest.getContent());
                _localManifest = _newManifest;
            }
            // Recording this version makes the next checkResUpdate take the checkMissFiles path.
            ContextHelper.setCacheResVer(_versionData.resourceVer);
        }

        finishLaunch();
    }

    /**
     * Log tag used by the error logs in renameWritablePath.
     */
    private String TAG = "GameBaseActivity";

}
