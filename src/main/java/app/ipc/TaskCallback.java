/*
 * Carries a method name and a time string from the service back to the client. The stub handles
 * transaction 1 by reading the two strings in the order the sender wrote them and passing them to
 * timeout on the subclass.
 */
package app.ipc;

import android.os.Binder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Aidl文件中的方法
 */
public interface TaskCallback extends IInterface {
    /**
     * 超时
     *
     * @param method 方法
     */
    void timeout(String method, String time) throws RemoteException;

    abstract class TaskCallbackStub extends Binder implements TaskCallback {

        public TaskCallbackStub() {
            // Attaching the descriptor lets a caller in the same process get this object back
            // directly instead of a proxy.
            this.attachInterface(this, "smit.sdk.service.ITaskCallback");
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString("smit.sdk.service.ITaskCallback");
                    return true;
                }
                case 1: {
                    // Rejects the parcel before any argument is read if its token is not this
                    // descriptor.
                    data.enforceInterface("smit.sdk.service.ITaskCallback");
                    java.lang.String method = data.readString();
                    String time = data.readString();
                    timeout(method, time);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Any other code falls back to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
    }

}
