/*
 * Client side of a binder interface with two calls: sending a method name, data and flag with a
 * callback, and registering a callback. asInterface returns the local object when the service is
 * in the same process. Otherwise it wraps the binder in a proxy that marshals each call into a
 * Parcel and runs a blocking transaction. Both sides must agree on the descriptor string, the
 * transaction codes and the argument order.
 */
package app.ipc;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Aidl文件中的方法
 */
public interface TaskBinder extends IInterface {
    void sendData(java.lang.String method, java.lang.String data, String flag, TaskCallback callback) throws RemoteException;
    void registerCallback(TaskCallback callback) throws RemoteException;


    public static abstract class TaskBinderStub extends android.os.Binder implements TaskBinder {
        public static TaskBinder asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface finds only an object that attached this same descriptor in this
            // process; across processes it yields null and the proxy is used.
            android.os.IInterface iin = obj.queryLocalInterface("smit.sdk.service.ITaskBinder");
            if (((iin != null) && (iin instanceof app.ipc.TaskBinder))) {
                return ((app.ipc.TaskBinder) iin);
            }
            return new TaskBinderProxy(obj);
        }

        public static class TaskBinderProxy implements TaskBinder {
            public android.os.IBinder remote;

            public TaskBinderProxy(android.os.IBinder remote) {
                this.remote = remote;
            }
            @Override
            public void sendData(java.lang.String method, java.lang.String data, String flag, TaskCallback callback) throws RemoteException {
                // Both parcels come from the pool and go back in the finally block, even when
                // transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    // The receiver checks this token first, so the arguments must follow in this
                    // order: method, data, flag, callback binder, with a null callback sent as a
                    // null binder.
                    _data.writeInterfaceToken("smit.sdk.service.ITaskBinder");
                    _data.writeString(method);
                    _data.writeString(data);
                    _data.writeString(flag);
                    android.os.IBinder callback_binder = (((callback != null)) ? (callback.asBinder()) : (null));
                    _data.writeStrongBinder(callback_binder);
                    // Flags 0 blocks until the service replies, and code 3 must match the
                    // service's sendData handler.
                    remote.transact(3, _data, _reply, 0);
                    // Rethrows any exception the service wrote into the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }
            @Override
            public void registerCallback(TaskCallback callback) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken("smit.sdk.service.ITaskBinder");
                    android.os.IBinder callback_binder = (((callback != null)) ? (callback.asBinder()) : (null));
                    _data.writeStrongBinder(callback_binder);
                    // Code 4 selects registerCallback on the service side.
                    remote.transact(4, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
