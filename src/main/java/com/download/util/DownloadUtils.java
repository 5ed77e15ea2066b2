/*
 * Static helpers for the download code: percentage and human-readable size formatting, MD5 hex
 * digests, quiet closing and deleting, file creation, and reading range support, status 206 and
 * Last-Modified from OkHttp responses.
 */
package com.download.util;

import okhttp3.Headers;
import okhttp3.Response;

import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;

/**
 * 功能：下载配置工具类
 */

public class DownloadUtils {

    /**
     * 获取下载百分比
     */
    public static float getPercentage(int currentLength, int totalLength) {
        // Keeps two decimals by truncating: 1234 of 5000 gives (int)2468.0 = 2468, then 24.68. A
        // current length above the total yields 0, and 0 of 0 gives NaN, which the int cast turns
        // into 0, so 0.0.
        return currentLength > totalLength ? 0.00f :
                ((int) (10000.00 * currentLength / totalLength)) * 1.0f / 100;
    }

    /**
     * Picks the largest unit whose value is strictly above 1, with base 1024: 1536 gives 1.50 KB,
     * while exactly 1024 gives 1024.00 B.
     */
    public static String formatSize(long size) {
        int KB = 1024; //定义KB的计算常量
        double KB_Size = size / 1.0 / KB;
        double MB_Size = KB_Size / 1024;
        double GB_Size = MB_Size / 1024;
        double TB_Size = GB_Size / 1024;

        DecimalFormat df = new DecimalFormat("0.00");//格式化小数
        if (TB_Size > 1)
            return df.format(TB_Size) + " TB";
        else if (GB_Size > 1)
            return df.format(GB_Size) + " GB";
        else if (MB_Size > 1)
            return df.format(MB_Size) + " MB";
        else if (KB_Size > 1)
            return df.format(KB_Size) + " KB";
        else
            return df.format(size * 1.0) + " B";

    }

    /**
     * MD5 加密
     *
     * @param string 目标字符串
     * @return 加密后的字符串
     */
    public static String md5(String string) {
        String result;
        try {
            // Digests the bytes of the string in the platform default charset; if MD5 is
            // unavailable, the decimal hashCode is returned instead, in a different format.
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(string.getBytes());
            result = toHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            result = String.valueOf(string.hashCode());
        }
        return result;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masks to 0–255 and pads values below 16 with a zero so each byte is exactly two hex
            // digits, for example 10 becomes 0a.
            int val = bytes[i] & 0xFF;
            if (val < 16) {
                ret.append('0');
            }

            ret.append(Integer.toHexString(val));
        }
        return ret.toString();
    }

    /**
     * 关闭文件流
     *
     * @param closeable 实现了closeable的对象
     */
    public static void closeQuietly(Closeable closeable) {
        // Null is ignored, and a close failure is printed and not rethrown.
        try {
            if (closeable != null)
                closeable.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * 删除文件
     *
     * @param path 文件所在目录
     * @param name 文件名
     */
    public static void deleteFile(String path, String name) {
        deleteFile(new File(path, name));
    }

    /**
     * 删除文件
     *
     * @param files File 可变参数
     */
    public static void deleteFiles(File ...files) {
        for (File file : files) {
            deleteFile(file);
        }
    }

    /**
     * 是否支持断点续传
     *
     * @param response 请求到的响应包
     * @return 响应头含有Content-Range或有效的Content-Length时返回true
     */
    public static boolean supportsRange(Response response) {
        Headers headers = response.headers();
        // A Content-Length of 0 still parses, so it also counts as support.
        return !TextUtils.isEmpty(headers.get("Content-Range")) || parseLength(headers.get("Content-Length")) != -1;
    }

    /**
     * 删除文件
     *
     * @param file File 文件
     * @return true 删除成功 false 文件不存在 or 删除失败
     */
    public static boolean deleteFile(File file) {
        // Short-circuits, so null or a missing file returns false without calling delete.
        return file != null && file.exists() && file.delete();
    }

    private static long parseLength(String len) {
        // The value -1 marks a missing or non-numeric header.
        long toReturn = -1;
        if (len != null) {
            try {
                toReturn = Long.parseLong(len);
            } catch (NumberFormatException ignored) {
            }
        }
        return toReturn;
    }

    /**
     * 创建文件
     *
     * @param path 文件路径
     * @param name 文件名
     * @return 创建成功的File
     */
    public synchronized static File createFile(String path, String name) {
        // Returns null when path or name is empty. mkdir creates only the final directory, and a
        // creation failure is printed while the File is still returned. Synchronized on the class,
        // so calls run one at a time.
        File file = null;
        if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(name)) {
            File directory = new File(path);
            if (!directory.exists())
                directory.mkdir();
            file = new File(directory, name);
            if (!file.exists())
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        return file;
    }

    public static boolean isPartialContent(Response response) {
        // 206 is HTTP Partial Content, the status a server sends when it serves a Range request.
        return response.code() == 206;
    }

    public static boolean fileExists(File file) {
        return file != null && file.exists();
    }

    public static String getLastModified(Response response) {
        // Null when the header is absent.
        return response.headers().get("Last-Modified");
    }

}
