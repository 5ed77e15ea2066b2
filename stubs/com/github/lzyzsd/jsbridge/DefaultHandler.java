// A small working stand-in for JsBridge (com.github.lzyzsd.jsbridge), which no registry serves;
// written from this app's callers. Answers a message sent to no known handler with its own data.
package com.github.lzyzsd.jsbridge;

public class DefaultHandler implements BridgeHandler {

    @Override
    public void handler(String data, CallBackFunction function) {
        function.onCallBack(data);
    }
}
