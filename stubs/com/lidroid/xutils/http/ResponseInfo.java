// A small working stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves; written from this
// app's callers. What a finished request hands to RequestCallBack.onSuccess.
package com.lidroid.xutils.http;

public class ResponseInfo<T> {

    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
