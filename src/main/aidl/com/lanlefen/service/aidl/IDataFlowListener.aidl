package com.lanlefen.service.aidl;

import android.os.SharedMemory;

// Answers a request to the algorithm service with a shared memory region holding the result.
interface IDataFlowListener {
    void onResponse(in SharedMemory sharedMemory);
}
