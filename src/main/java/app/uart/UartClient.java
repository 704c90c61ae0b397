/*
 * Binds to an external service by package and action, then pushes UART frames through the binder
 * along with a callback the service uses to report back. Whenever the binding is absent or the
 * call fails, timeoutCallback receives "timeout" instead. When the service process dies, a death
 * recipient clears the binder and rebinds, so sends report timeout until onServiceConnected
 * supplies a new binder. bind must run first, because it sets the context, intent and task state
 * used by the other paths.
 */
package app.uart;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import app.frame.parser.ByteUtils;
import app.ipc.TaskCallback;

import ble.bridge.BleBridge;

import sdk.constant.TaskMethods;
import sdk.state.TaskState;

public class UartClient {

    public Intent serviceIntent;

    public app.ipc.TaskBinder taskBinder;

    public String logTag = "UartAidl";


    public TaskState helper;

    // 连接是否初始化成功
    public boolean bound = false;

    public Context context;

    /**
     * Declared as an empty interface but cast to BleBridge.UartCallback on every use, so the
     * object assigned here must implement that type.
     */
    public TimeoutCallback timeoutCallback;

    public interface TimeoutCallback {

    }

    public void bind(Context context) {
        serviceIntent = new Intent();
        this.context = context;
        serviceIntent.setPackage("smit.sdk.service");
        serviceIntent.setAction("smit.sdk.service");
        helper = TaskState.getInstance();
        // True means only that binding was started; taskBinder stays null until onServiceConnected
        // runs.
        bound = this.context.bindService(serviceIntent, connection, context.BIND_AUTO_CREATE);
    }

    public void sendToUart(String data) {
        ByteUtils.logError(logTag,"send data to uart： " + data);
        String isCancle = "";
        if (bound) {
            // Data shorter than 12 characters makes substring throw. If characters 8 to 11 equal
            // "db08" in any letter case, the flag sent is "isCancle" instead of an empty string.
            if (data.substring(8,12).equalsIgnoreCase("db08")){
                ByteUtils.logError(logTag,"Cancle Cancle Cancle Cancle");
                helper.setDone(true);
                isCancle = "isCancle";
            }else {
                // Frames containing "Buzzer" leave the task state untouched.
                if(!data.contains("Buzzer")){
                    helper.setDone(true);
                    helper.setSending(true);
                }
            }
            try {
                if (taskBinder != null) {
                    // 下发数据
                    taskBinder.sendData(TaskMethods.UART_DATA, data, isCancle, taskCallback);
                }else {
                    ((BleBridge.UartCallback) timeoutCallback).onData("timeout");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                // The service is gone, so the caller is told as when there is no service.
                ((BleBridge.UartCallback) timeoutCallback).onData("timeout");
            }
        }else {
            ((BleBridge.UartCallback)timeoutCallback).onData("timeout");
        }
    }

    // 服务端回调客户端
    public TaskCallback taskCallback = new TaskCallback.TaskCallbackStub() {
        @Override
        public void timeout(String method, String time) {
            try {
                // Runs on a binder thread and registers the callback again after every timeout;
                // only UART_DATA reports pass their time on to the caller.
                helper.onCallback();
                // 重新注册回调
                taskBinder.registerCallback(taskCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            if (method.equals(TaskMethods.UART_DATA)) {
                ((BleBridge.UartCallback) timeoutCallback).onData(time);
            }
        }
    };

    public ServiceConnection connection = new ServiceConnection() {
        // 连接成功
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            taskBinder = app.ipc.TaskBinder.TaskBinderStub.asInterface(service);
            ByteUtils.logWarn(logTag,"binderDied: 连接成功");
            try {
                //把deathRecipient和IBinder关联起来
                service.linkToDeath(deathRecipient,0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    
        @Override
        public void onServiceDisconnected(ComponentName name) {
           // Only logs; taskBinder is left as it is until the death recipient clears it.
           ByteUtils.logWarn(logTag,"binderDied: 连接断开了");
        }
    };

    // binder断开后重新绑定服务
    public IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            if (taskBinder == null) {
                return;
            }

            ByteUtils.logError(logTag,"binderDied: binder断开了");
            //移除之前绑定的
            taskBinder.asBinder().unlinkToDeath(deathRecipient, 0);
            taskBinder = null;
            //重新绑定
            serviceIntent.setPackage("smit.sdk.service");
            serviceIntent.setAction("smit.sdk.service");
            helper = TaskState.getInstance();
            context.bindService(serviceIntent, connection, context.BIND_AUTO_CREATE);
        }
    };
}
