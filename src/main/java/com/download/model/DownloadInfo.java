/*
 * Holds one download's record: source url, target directory and file name, byte progress,
 * percentage, status code, last-modified text, record time and child task count. It can be written
 * into and read back from an Android Parcel, with the protected constructor reading fields in the
 * same order that writeToParcel writes them. The status defaults to 4096 for a bare instance and
 * is set to 4097 by the full constructor; DownloadTask uses these same numbers as its states.
 */
package com.download.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 功能：保存的下载信息
 */

public class DownloadInfo implements Parcelable {

    /**
     * Source address; DownloadManager uses it as the key for all of its maps.
     */
    private String url;
    /**
     * Directory that holds the file; other code joins the name to it with new File(path, name).
     */
    private String path;
    /**
     * 下载的文件名
     */
    private String name;
    /**
     * 下载的当前大小
     */
    private int currentLength;
    /**
     * 文件总大小
     */
    private int totalLength;
    /**
     * 当前百分比
     */
    private float percentage;
    /**
     * 最后依次修改时间
     */
    private String lastModify;
    /**
     * 记录当前下载进度时间
     */
    private long date;
    /**
     * 当前下载状态
     */
    private int status = 1024*4;
    /**
     * 设置的子任务数量
     */
    private int childTaskCount;


    /**
     * Empty record used by DownloadManager.prepare, which fills it through the setters; status
     * keeps its default of 4096.
     */
    public DownloadInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other shifts every later value.
     */
    protected DownloadInfo(Parcel in) {
        url = in.readString();
        path = in.readString();
        name = in.readString();
        currentLength = in.readInt();
        totalLength = in.readInt();
        percentage = in.readFloat();
        status = in.readInt();
        childTaskCount = in.readInt();
        date = in.readLong();
        lastModify = in.readString();
    }

    /**
     * Builds the row DownloadTask inserts on a first ranged download; percentage is left at 0 and
     * status is set to the start code.
     */
    public DownloadInfo(String url, String path, int childTaskCount, String name, int currentLength, int totalLength, String lastModify, long date) {
        this.url = url;
        this.path = path;
        this.childTaskCount = childTaskCount;
        this.currentLength = currentLength;
        this.status = 4097; //初始化下载状态
        this.name = name;
        this.totalLength = totalLength;
        this.lastModify = lastModify;
        this.date = date;
    }

    /**
     * Lets Parcel recreate single instances and arrays of this type.
     */
    public static final Creator<DownloadInfo> CREATOR = new Creator<DownloadInfo>() {
        @Override
        public DownloadInfo createFromParcel(Parcel in) {
            return new DownloadInfo(in);
        }

        @Override
        public DownloadInfo[] newArray(int size) {
            return new DownloadInfo[size];
        }
    };

    public String getUrl() {
        return url;
    }

    public void setPercentage(float percentage) {
        this.percentage = percentage;
    }

    public void setCurrentLength(int currentLength) {
        this.currentLength = currentLength;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    public void setTotalLength(int totalLength) {
        this.totalLength = totalLength;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCurrentLength() {
        return currentLength;
    }

    public void setChildTaskCount(int childTaskCount) {
        this.childTaskCount = childTaskCount;
    }

    public void setLastModify(String lastModify) {
        this.lastModify = lastModify;
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public int getTotalLength() {
        return totalLength;
    }

    /**
     * Takes an int, which is widened into the long field.
     */
    public void setDate(int date) {
        this.date = date;
    }

    public float getPercentage() {
        return percentage;
    }

    public int getStatus() {
        return status;
    }

    public int getChildTaskCount() {
        return childTaskCount;
    }

    public long getDate() {
        return date;
    }

    public String getLastModify() {
        return lastModify;
    }

    /**
     * Write order is url, path, name, current, total, percentage, status, child count, date,
     * lastModify, and it must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(path);
        dest.writeString(name);
        dest.writeInt(currentLength);
        dest.writeInt(totalLength);
        dest.writeFloat(percentage);
        dest.writeInt(status);
        dest.writeInt(childTaskCount);
        dest.writeLong(date);
        dest.writeString(lastModify);
    }
}
