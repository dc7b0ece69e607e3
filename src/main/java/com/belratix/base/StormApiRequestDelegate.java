package com.belratix.base;

/** Receives the reply of a server call, on the UI thread. */
public interface StormApiRequestDelegate {
    /**
     * The reply arrives parsed; its getters read missing keys as 0, false or null.
     */
    void apiCalledWithResult(StormHashMap callResult);
}
