// A small working stand-in for JsBridge (com.github.lzyzsd.jsbridge), which no registry serves;
// written from this app's callers. A handler the page can call by name.
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {

    void handler(String data, CallBackFunction function);
}
