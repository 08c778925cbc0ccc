/*
 * Downloads a queue of URLs to files with HttpURLConnection, retrying failures and reporting
 * progress through DownloadCallback. addDownloadTask queues work and startDownload begins it,
 * while checkDownloadList moves tasks from mPrepareQueue into mDownloadingMap, keyed by URL. Each
 * task runs on its own thread, and its progress and result are posted back through mHandler, where
 * the queue and map are changed and the next task is started.
 */
package com.midalor.hxxy.util;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * 文件下载器
 *
 */
public class SimpleDownloader {

    public static interface DownloadCallback{
        public void onStart();
        public void onFileProgress(String name,int progress,int whole);
        public void onFileSucceed(String name);
        public void onFileError(String name);
        public void onFinish();
    }

    private int mMaxThread = 5;
    /**
     * A file is requeued after a failure while its errorTimes is below this, so with 3 it gets
     * four attempts in all.
     */
    private int mMaxErrorTimes = 3;// 单个文件最大错误次数
    private LinkedList<DownloadInfo> mPrepareQueue;
    private HashMap<String, DownloadInfo> mDownloadingMap;
    private DownloadCallback mDownloadCallback;
    private boolean mLoadStart;
    private Handler mHandler;


    public SimpleDownloader(){
        mPrepareQueue = new LinkedList<DownloadInfo>();
        mDownloadingMap = new HashMap<String,DownloadInfo>();

        mLoadStart = false;
        // new Handler() binds to the Looper of the constructing thread, so the downloader has to
        // be created on a Looper thread; all queue, map and callback work then runs on that
        // thread.
        mHandler = new Handler();
    }

    public void setDownloadCallback(DownloadCallback callback){
        mDownloadCallback = callback;
    }

    public void addDownloadTask(String url,String fileName){
        mPrepareQueue.addLast(new DownloadInfo(url, fileName));
    }

    /**
     * Does nothing when the queue is empty; onStart fires only on the first call after the
     * downloader has gone idle.
     */
    public void startDownload(){
        if(mPrepareQueue.size()==0)
            return;
        if(mLoadStart==false){
            mLoadStart = true;
            if(mDownloadCallback!=null)
                mDownloadCallback.onStart();
        }

        checkDownloadList();
    }

    /**
     * Each call starts at most one task, and only while fewer than mMaxThread are in the map; it
     * runs again after every success or failure.
     */
    private void checkDownloadList(){
        // 全部完成
        if(mPrepareQueue.size()==0 && mDownloadingMap.size()==0){
            mLoadStart = false;
        }

        if(mPrepareQueue.size()<=0)
            return;

        if(mDownloadingMap.size()>=mMaxThread)
            return;

        DownloadInfo info = mPrepareQueue.removeFirst();
        mDownloadingMap.put(info.url,info);
        downloadInternal(info.url,info.targetFilePath);

    }



    private void downloadInternal(final String fromUrl, final String targetPath){


        final File file = new File(targetPath);
        if(!file.exists()){
            // A target ending in '/' is created as a directory; otherwise only its parent
            // directories are created, and the worker writes the file.
            if (targetPath.endsWith("/")){
                file.mkdirs();
            }else{
                file.getParentFile().mkdirs();
            }
        }


        Runnable task = new Runnable(){
            @Override
            public void run() {
                HttpURLConnection conn = null;
                FileOutputStream fos = null;
                InputStream is = null;
                boolean isFinish = false;
                try {
                    conn = (HttpURLConnection) (new URL(fromUrl)).openConnection();

                    // Only a 200 status counts as success; any other status leaves isFinish false
                    // and is handled as an error.
                    if(conn.getResponseCode()== HttpURLConnection.HTTP_OK){

                        // getContentLength is -1 when the server sends no length, and that value
                        // reaches onFileProgress as whole.
                        final int totalLength = conn.getContentLength();

                        is = conn.getInputStream();//读取输入流
                        fos = new FileOutputStream(file, false);// 第二个参数是是否是追加文件
                        byte[] buf = new byte[4096];
                        int downloadLength = 0;
                        int read;
                        while ((read = is.read(buf)) != -1) {
                            downloadLength += read;

                            final int finalDownloadLength =downloadLength;
                            fos.write(buf, 0, read);

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onDownloadProgress(fromUrl, finalDownloadLength, totalLength);
                                }
                            });
                        }

                        isFinish = true;
                    }

                } catch(Exception e){
                    e.printStackTrace();
                }finally {
                    try{
                        if(fos!= null)
                            fos.close();
                        if(is!= null)
                            is.close();
                        if(conn!=null)
                            conn.disconnect();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                // The result is posted only after the finally block has closed the stream, so the
                // file is complete when onFileSucceed runs.
                final boolean finalFinish = isFinish;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(finalFinish)
                            onDownloadSuccess(fromUrl);
                        else
                            onDownloadError(fromUrl);
                    }
                });
            }
        };

        new Thread(task).start();
    }

    private void onDownloadProgress(String key, int downloadLength, int totalLength){
        if(mDownloadCallback != null){
            mDownloadCallback.onFileProgress(key, downloadLength, totalLength);
        }
    }

    private void onDownloadSuccess(String key){
        mDownloadingMap.remove(key);
        // The next task is started before onFileSucceed is delivered.
        checkDownloadList();
        if(mDownloadCallback != null){
            mDownloadCallback.onFileSucceed(key);
        }

        if(mDownloadingMap.size() ==0 && mPrepareQueue.size() ==0){
            if(mDownloadCallback != null){
                mDownloadCallback.onFinish();
            }
        }
    }

    private void onDownloadError(String key){
        DownloadInfo info = mDownloadingMap.remove(key);
        if(info!=null){
            // Trace with a limit of 3: failures raise errorTimes from 0 to 1, 2 and 3, each time
            // requeuing at the tail. The fourth failure finds 3, which is not below 3, and reports
            // onFileError instead.
            if(info.errorTimes < mMaxErrorTimes){
                info.errorTimes += 1;
                mPrepareQueue.addLast(info);
            }else{
                if(mDownloadCallback != null){
                    mDownloadCallback.onFileError(key);
                }
            }
        }


        checkDownloadList();

        // onFinish fires once both the queue and the running map are empty, whether the last file
        // succeeded or failed.
        if(mDownloadingMap.size() ==0 && mPrepareQueue.size() ==0){
            if(mDownloadCallback != null){
                mDownloadCallback.onFinish();
            }
        }
    }

    private class DownloadInfo{
        String url;
        String targetFilePath;
        int errorTimes;

        public DownloadInfo(String url,String path){
            this.url = url;
            this.targetFilePath = path;
            this.errorTimes = 0;
        }
    }


}
