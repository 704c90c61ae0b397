/*
 * Timer task for when a disconnect takes too long: it ends the disconnect as failed with a timeout
 * message.
 */
package app.card;

import app.soldario.CardReaderManager;

import java.util.TimerTask;

public class DeviceDisconnectTimeoutTask extends TimerTask {

    public final CardReaderManager reader;

    public DeviceDisconnectTimeoutTask(CardReaderManager reader) {
        this.reader = reader;
    }

    @Override
    public void run() {
        reader.finishDisconnect(false, "设备断开连接超时");
    }
}
