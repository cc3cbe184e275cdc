package com.lanlefen.service.aidl;

import android.os.SharedMemory;
import com.lanlefen.service.aidl.IDataFlowListener;

// The algorithm service app's interface, as ClientProxy calls it.
interface IARService {
    int sendCommand(int cmd, in byte[] msg);

    void setupSharedMemory(in SharedMemory sharedMemory, int prot);

    byte[] processFrameShareMemoryV27();

    void processFrameShareMemoryV27Callback(IDataFlowListener listener);

    void sendCommandSharedMemoryV27(int cmd, in SharedMemory sharedMemory, IDataFlowListener listener);

    oneway void sendCommandSharedMemoryV27Async(int cmd, in SharedMemory sharedMemory, IDataFlowListener listener);
}
