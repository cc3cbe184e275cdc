/*
 * Keeps one Binder connection to the algorithm service for the whole process and forwards each
 * algorithm call through it. getInstance creates the instance on its first call from the
 * application context. bindService only starts an asynchronous bind: mService is filled later by
 * the connection callback. Until then, or after a disconnect, every forwarding method throws
 * RemoteException from service(). unbindService unregisters the connection only if the last bind
 * was accepted, and clears the interface in every case.
 */
package com.lanlefen.common.sdkclient;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SharedMemory;

import com.lanlefen.service.aidl.IARService;
import com.lanlefen.service.aidl.IDataFlowListener;

/**
 * The Binder client of the algorithm service app, one per process.
 */
public class ClientProxy {
    private static ClientProxy sInstance;
    private final Context mContext;
    /**
     * Volatile because the connection callbacks write it on the main thread while callers may read
     * it on any thread.
     */
    private volatile IARService mService;
    /**
     * Holds the result of the last bindService. When the system refuses the bind it is false, so
     * unbindService does not unbind a connection that was never registered, which Android rejects
     * with IllegalArgumentException.
     */
    private boolean mBound = false;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IARService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    private ClientProxy(Context context) {
        mContext = context;
    }

    public static synchronized ClientProxy getInstance(Context context) {
        if (sInstance == null) {
            // Only the first caller's context is used, and it is reduced to the application
            // context so the process-wide instance never holds an Activity. Contexts passed in
            // later calls are ignored.
            sInstance = new ClientProxy(context.getApplicationContext());
        }
        return sInstance;
    }

    private static Intent intentOf(String className, String packageName) {
        return new Intent().setComponent(new ComponentName(packageName, className));
    }

    public void bindService(String className, String packageName) {
        // A true result only means the bind is pending. isServiceConnected stays false until
        // onServiceConnected runs.
        mBound = mContext.bindService(intentOf(className, packageName), mConnection, Context.BIND_AUTO_CREATE);
    }

    public boolean isServiceConnected() {
        return mService != null;
    }

    public void unbindService() {
        if (mBound) {
            mContext.unbindService(mConnection);
            mBound = false;
        }
        mService = null;
    }

    public void stopService(String className, String packageName) {
        mContext.stopService(intentOf(className, packageName));
    }

    private IARService service() throws RemoteException {
        // Reads the volatile field once, so a disconnect between the null check and the call
        // cannot turn the result into null.
        IARService service = mService;
        if (service == null) {
            // Reports a missing connection with the same checked exception as a failed remote
            // call, so callers handle both on one path.
            throw new RemoteException("algorithm service is not connected");
        }
        return service;
    }

    public int sendCommand(int cmd, byte[] msg) throws RemoteException {
        return service().sendCommand(cmd, msg);
    }

    public void setupSharedMemory(SharedMemory sharedMemory, int prot) throws RemoteException {
        service().setupSharedMemory(sharedMemory, prot);
    }

    public byte[] processFrameShareMemoryV27() throws RemoteException {
        return service().processFrameShareMemoryV27();
    }

    public void processFrameShareMemoryV27Callback(IDataFlowListener listener) throws RemoteException {
        service().processFrameShareMemoryV27Callback(listener);
    }

    public void sendCommandSharedMemoryV27(int cmd, SharedMemory sharedMemory, IDataFlowListener listener) throws RemoteException {
        service().sendCommandSharedMemoryV27(cmd, sharedMemory, listener);
    }

    public void sendCommandSharedMemoryV27Async(int cmd, SharedMemory sharedMemory, IDataFlowListener listener) throws RemoteException {
        service().sendCommandSharedMemoryV27Async(cmd, sharedMemory, listener);
    }
}
