// A small working stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves; written from this
// app's callers. The error HttpUtils.download hands to RequestCallBack.onFailure.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

    public HttpException(String message) {
        super(message);
    }

    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
