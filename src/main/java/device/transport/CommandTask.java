package device.transport;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class CommandTask implements Runnable {

    public AtomicInteger state = new AtomicInteger(1);

    public static MainHandler mainHandler = new MainHandler(Looper.getMainLooper());

    @Override
    public void run() {
        // The compare-and-set from 1 to 2 lets each task run at most once, even if it is submitted
        // twice.
        if (!state.compareAndSet(1, 2)) {
            return;
        }
        Thread.currentThread();
        ((UsbApduChannel.ApduTransfer) this).sendNextPacket();
        mainHandler.obtainMessage(1, this).sendToTarget();
    }

    public static class MainHandler extends Handler {

        public MainHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            CommandTask task = (CommandTask) msg.obj;
            switch (msg.what) {
                // Runs on the main looper after the whole transfer returns; clears busy so
                // sendNext can start the next queued frame. A transfer that a priority frame
                // replaced leaves busy and the queue to the one that replaced it.
                case 1: { // task finished
                    task.state.get();
                    task.state.set(4);
                    UsbApduChannel.ApduTransfer transfer = (UsbApduChannel.ApduTransfer) task;
                    if (transfer.channel.currentSession == transfer) {
                        transfer.channel.busy = false;
                        transfer.channel.sendNext();
                    }
                    break;
                }
            }
        }
    }
}
