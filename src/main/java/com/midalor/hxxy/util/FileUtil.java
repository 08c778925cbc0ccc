/*
 * Resolves, reads, writes, renames, deletes and unpacks files for the app. A relative name is
 * looked up first under the writable directory from ContextHelper and then under the assets tree,
 * while a name starting with '/' is an absolute path on disk. exsits and loadFileForStream both
 * follow this order, and loadFileForString builds on the stream. unzip extracts an archive beside
 * itself and deletes it only after every entry has been written.
 */
package com.midalor.hxxy.util;

import android.content.res.AssetManager;

import com.midalor.hxxy.ContextHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtil {
    /**
     * 判断本地是否存在指定文件
     * @param src
     * @return
     */
    public static boolean exsitsRaw(String src) {
        File file = new File(src);
        return file.exists();
    }

    /**
     * Assets can't be probed with File, so the name is split at its last '/' and searched for in
     * the listing of its directory. For example, "img/a.png" lists "img" and looks for "a.png",
     * while "a.png" lists the assets root "". Returns false when the listing throws.
     */
    public static boolean exsitsAssets(String src) {
        AssetManager am = ContextHelper.getAssetManager();
        try {
            String path = "";
            String filename;
            int index = src.lastIndexOf('/');
            if(index !=-1){
                path = src.substring(0, index);
                filename = src.substring(index+1);
            }else{
                filename = src;
            }
            String[] files = am.list(path);
            for(int i=0;i<files.length;i++){
                if(files[i].equals(filename)){
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean exsits(String src) {
        String target;
        boolean isRaw = false;
        if(!src.startsWith("/")){
            // A file in the writable directory wins over an asset with the same relative name.
            target = ContextHelper.getWritableFullPath(src);
            isRaw = FileUtil.exsitsRaw(target);
            if(!isRaw){
                target = ContextHelper.getAssetFullPath(src);
                return FileUtil.exsitsAssets(target);
            }else
                return isRaw;

        }else
            return FileUtil.exsitsRaw(src);
    }

    /**
     * Returns an open stream the caller must close, or null when a relative name is found in
     * neither place. For an absolute name, or a relative one found on disk, a FileInputStream is
     * opened, which throws if the file is missing.
     */
    public static InputStream loadFileForStream(String fileName) throws Exception {
        boolean isRaw = false;
        InputStream is = null;
        String fullName = null;
        if(!fileName.startsWith("/")){
            fullName = ContextHelper.getWritableFullPath(fileName);
            isRaw = FileUtil.exsitsRaw(fullName);
            if(!isRaw){
                fullName = ContextHelper.getAssetFullPath(fileName);
                isRaw = FileUtil.exsitsAssets(fullName);
                if(isRaw){
                    AssetManager am = ContextHelper.getActivity().getAssets();
                    is = am.open(fullName);
                }
                // Clearing fullName keeps the disk branch below from running after the assets
                // branch, whether or not the asset was found.
                fullName = null;
            }
        }else
            fullName = fileName;

        if(fullName!=null){
            File f = new File(fullName);
            is = new FileInputStream(f);
        }

        return is;
    }

    /**
     * 从指定的文件中读取一个字符串
     * <p>
     * 如果文件路径以 '/' 字符开头，则读取该绝对路径下的文件</br>
     * 否则，先查找可写目录下的对应文件，不存在时再从 assets 目录加载
     * </p>
     *
     * @param fileName
     *            要读取文件的路径
     * @return 文件内的内容
     */
    public static String loadFileForString(String fileName) {
        String content = "";
        try {
            InputStream is = loadFileForStream(fileName);
            if(is == null){
                return "";
            }

            // The whole stream is decoded as UTF-8 from one buffer sized by available().
            // Exceptions are logged, and the method returns "" when it fails before the decode.
            byte[] buf = new byte[is.available()];
            is.read(buf);
            content = new String(buf, "utf-8");
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content;
    }

    public static void saveFile(String fileName, String content) {
        // getBytes() encodes with the platform default charset.
        saveFile(fileName,content.getBytes());
    }

    /**
     * Missing parent directories are created first, and an existing file is overwritten, not
     * appended to; exceptions are caught and dropped without logging.
     */
    public static void saveFile(String fileName, byte[] data) {
        try {
            File f = new File(fileName);

            if (!f.exists()) {
                File dirFile = new File(f.getParent());
                dirFile.mkdirs();
                f.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(f);
            try {
                fos.write(data);
            } finally {
                fos.close();
            }

        } catch (Exception e) {
        }

    }

    /**
     * The result of delete() is ignored, so a missing file raises no error.
     */
    public static void removeFile(String fname){
        File f = new File(fname);
        f.delete();
    }

    /**
     * 将 zip 文件解压到其所在目录，解压成功后删除该 zip 文件
     * @param zipFile
     */
    public static void unzip(File zipFile) {
        //获取 Zip File 的父目录
        String parent = zipFile.getParent() + "/";

        int count, readLen = 4096;
        ZipEntry ze = null;
        ZipInputStream zis = null;

        try {
            zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile.getAbsolutePath())));
            // Canonical base path with a trailing separator, used below so that only entries
            // resolving inside the zip's directory are written. The separator keeps a sibling such
            // as "/data/out2" from matching a base of "/data/out".
            String basePath = new File(parent).getCanonicalPath() + File.separator;
            while((ze = zis.getNextEntry()) != null) {
                try {
                    byte[] buffer = new byte[readLen];
                    String resZipEntry = ze.getName();
                    File unzipFile = new File(parent + resZipEntry);
                    // Entries whose resolved path, after any ".." parts, lies outside the base are
                    // skipped silently rather than failing the unzip.
                    if (!unzipFile.getCanonicalPath().startsWith(basePath)) {
                        continue;
                    }
                    // (1)如果是目录，则进行创建操作
                    if(resZipEntry.endsWith("/")) {
                        //以"/"结尾，则是目录，创建目录
                        unzipFile.mkdirs();
                    } else {
                        // (2)如果是文件,首先确保其父目录存在
                        File parentFile = new File(unzipFile.getParent());
                        if (!parentFile.exists()){
                            parentFile.mkdirs();
                        }
                        //(3)将文件内容从 zip 包中写出到目标文件
                        FileOutputStream fos = new FileOutputStream(unzipFile);
                        BufferedOutputStream bos = new BufferedOutputStream(fos, readLen);
                        try {
                            // Each read returns data only for the current entry and -1 at its end,
                            // so this loop copies exactly one entry.
                            while ((count = zis.read(buffer, 0, readLen)) != -1) {
                                bos.write(buffer, 0, count);
                            }
                            bos.flush();
                        } finally {
                            bos.close();
                        }
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                    // An error on any entry aborts the whole unzip, and the zip is kept because the
                    // delete below is not reached.
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            try {
                if (zis != null)
                    zis.close();
            } catch (IOException e) {
            }
        }

        // 解压完以后删除这个文件
        zipFile.delete();

    }

    public static boolean renameFile(String old,String name){
        // The boolean from File.renameTo is passed back for the caller to check; no copy is tried
        // when it is false.
        File fileOld = new File(old);
        File fileNew = new File(name);
        return fileOld.renameTo(fileNew);
    }
}
