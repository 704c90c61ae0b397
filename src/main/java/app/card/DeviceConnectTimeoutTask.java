/*
 * Timer task for when a connect attempt takes too long: it clears the reader's connecting flag and
 * ends the attempt as failed with a timeout message.
 */
package app.card;

import app.soldario.CardReaderManager;

import java.util.TimerTask;

public class DeviceConnectTimeoutTask extends TimerTask {

    public final CardReaderManager reader;

    public DeviceConnectTimeoutTask(CardReaderManager reader) {
        this.reader = reader;
    }

    @Override
    public void run() {
        reader.connecting = false;
        reader.finishConnect(false, "设备连接超时");
    }
}
