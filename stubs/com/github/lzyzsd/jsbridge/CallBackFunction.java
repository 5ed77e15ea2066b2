// A small working stand-in for JsBridge (com.github.lzyzsd.jsbridge), which no registry serves;
// written from this app's callers. Carries an answer back to whoever sent the message.
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {

    void onCallBack(String data);
}
