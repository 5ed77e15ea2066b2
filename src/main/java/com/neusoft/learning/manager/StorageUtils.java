/*
 * Resolves fixed folders under external storage, creating them when missing, deletes files and
 * folder trees, and reports a folder's size in MB. Each folder getter joins the storage root with
 * its relative path and returns that path ending in a slash. deleteAny chooses deleteFile or
 * deleteDirectory by what the path is, and deleteDirectory recurses depth-first, stopping at the
 * first failure.
 */
package com.neusoft.learning.manager;

import android.os.Environment;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 外部存储下的目录及文件操作
 */

public class StorageUtils {

    private static String appDir = "/SZRQ/download/app/";

    private static String photoDir = "/SZRQ/download/photo/";

    private static String downloadDir = "/SZRQ/download/";

    public static String getAppDir() {

        // With a storage root of /storage/emulated/0 this gives
        // /storage/emulated/0/SZRQ/download/app/.
        String insertPath = Environment.getExternalStorageDirectory() + appDir;

        File file = new File(insertPath);

        // The result of mkdirs is not checked, so the path is returned even if the folder could
        // not be made.
        if (!file.exists() || !file.isDirectory()) {
            file.mkdirs();
        }

        return insertPath;
    }

    public static String getPhotoDir() {

        String insertPath = Environment.getExternalStorageDirectory() + photoDir;

        File file = new File(insertPath);

        if (!file.exists() || !file.isDirectory()) {
            file.mkdirs();
        }

        return insertPath;
    }

    public static String getDownloadDir() {

        String insertPath = Environment.getExternalStorageDirectory() + downloadDir;

        File file = new File(insertPath);

        if (!file.exists() || !file.isDirectory()) {
            file.mkdirs();
        }

        return insertPath;
    }

    public static boolean deleteAny(String path){

        File file = new File(path);

        if (file.exists()){
            // Anything that exists and is not a plain file is handed to deleteDirectory.
            if (file.isFile())
                return deleteFile(path);
            else
                return deleteDirectory(path);
        }

        // A path that does not exist returns false.
        return false;
    }

    public static boolean deleteFile(String path){

        boolean flag = false;

        File file = new File(path);
        // 路径为文件且不为空则进行删除
        if (file.isFile() && file.exists()) {
            file.delete();
            // True here means the path was an existing file when checked; the return value of
            // delete() is not used.
            flag = true;
        }
        return flag;
    }

    public static boolean deleteDirectory(String path) {

        boolean flag = false;

        // 如果path不以文件分隔符（File.separator）结尾，末尾自动添加一个
        if (!path.endsWith(File.separator)) {
            // For example /a/b becomes /a/b/.
            path = path + File.separator;
        }

        File dirFile = new File(path);

        // A missing path or a plain file returns false without deleting anything.
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return flag;
        }

        // Starting true lets an empty directory go straight to deleting itself.
        flag = true;

        File[] files = dirFile.listFiles();

        // 删除文件夹下的所有文件(包括子目录)
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                // 删除子文件
                flag = deleteFile(files[i].getAbsolutePath());
                // The first failed entry stops the loop, leaving the remaining entries and this
                // directory in place.
                if (!flag){
                    break;
                }
            } else {
                // 删除子目录
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag){
                    break;
                }
            }
        }

        if (!flag){
            return flag;
        }

        // 删除当前目录
        return (dirFile.delete()) ? true : false;
    }

    /**
     * Returns the size of the given folder in MB, or "0" if it does not exist
     */
    public static String getFormattedSize(String path) {

        File file = new File(path);

        // A missing path gives "0" instead of a formatted size.
        if (file != null && file.exists()){
            return formatSize(folderSize(file));
        }
        return "0";
    }

    /**
     * Sums the lengths of all files below the given folder
     * @param file
     * @return
     */
    public static long folderSize(File file) {

        long s = 0;
        // Subfolders add their own recursive totals; files add their length in bytes.
        File list[] = file.listFiles();

        for (int i = 0; i < list.length; i++) {

            if (list[i].isDirectory()) {
                s = s + folderSize(list[i]);
            } else {
                s = s + list[i].length();
            }
        }
        return s;
    }

    public static String formatSize(long size) {
        // Bytes are divided by 1024 twice and shown with three decimals: 1572864 bytes gives
        // 1.500.
        return new DecimalFormat("0.000").format((double) size / 1024 / 1024);
    }

    /**
     * Deletes the file if it exists, otherwise creates its parent directories
     * @param newPath
     */
    public static void resetFile(String newPath) {

        File file = new File(newPath);

        // A missing file only gets its parent folders created; the file itself is not made.
        if (!file.exists()) {
            file.getParentFile().mkdirs(); // if not exist , mkdirs
        } else if (file.exists()) {
            // An existing file is deleted, so either way the path is left free for a new file.
            file.delete();
        }
    }
}
