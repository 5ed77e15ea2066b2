/*
 * Wraps DownloadUtils.md5 of the text's string form in a new StringBuffer.
 */
package com.neusoft.learning.manager;

import com.download.util.DownloadUtils;

/**
 * 摘要：十六进制的MD5
 */
public class HashUtils {

    public static StringBuffer hash(CharSequence text) {
        return new StringBuffer(DownloadUtils.md5(text.toString()));
    }
}
