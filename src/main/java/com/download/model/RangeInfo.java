/*
 * Holds paired start and end offset arrays, one entry for each download range.
 */
package com.download.model;

/**
 * 功能：记录分块下载的开始位置结束位置
 */


public class RangeInfo {
    public long[] starts;
    public long[] ends;

    public RangeInfo(long[] starts, long[] ends) {
        this.starts = starts;
        this.ends = ends;
    }
}
