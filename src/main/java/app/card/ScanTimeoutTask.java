package app.card;

import android.os.Message;

import app.soldario.CardReaderManager;

import java.util.TimerTask;

public class ScanTimeoutTask extends TimerTask {

    public final CardReaderManager reader;

    public ScanTimeoutTask(CardReaderManager reader) {
        this.reader = reader;
    }

    /**
     * Runs on the Timer thread. With a Bluetooth link it only stops the scan; code 10 reaches
     * the UI handler only when there is no link.
     */
    @Override
    public void run() {
        reader.cancelled = true;
        reader.scanning = false;
        if (reader.bluetoothLink != null) {
            reader.bluetoothLink.stopScan();
            return;
        }
        Message msg = new Message();
        msg.what = 10;
        reader.uiHandler.sendMessage(msg);
    }
}
