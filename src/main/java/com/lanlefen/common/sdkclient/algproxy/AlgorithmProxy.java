package com.lanlefen.common.sdkclient.algproxy;

import com.lanlefen.common.sdkclient.ClientProxy;

import java.nio.ByteBuffer;

/**
 * One algorithm of the multi-algorithm service: takes the adapter's commands and its part of each
 * frame's result.
 */
public abstract class AlgorithmProxy {
    protected ClientProxy mClientProxy;
    private boolean mActive = false;

    public AlgorithmProxy(ClientProxy clientProxy) {
        mClientProxy = clientProxy;
    }

    public void setActive(boolean active) {
        mActive = active;
    }

    public boolean isActive() {
        return mActive;
    }

    public void setValue(String key, Object value) {
    }

    public abstract void processResult(ByteBuffer buffer, int length);

    public abstract void sendCommand(int cmdid, ByteBuffer buffer);
}
