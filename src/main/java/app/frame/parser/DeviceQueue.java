/*
 * Feeds queued frames, each paired with the device at the same index of a parallel list, to a
 * FrameFilter one at a time; each finished read drops the head pair and passes the next pair to
 * onData.
 */
package app.frame.parser;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

public class DeviceQueue {
    public ArrayList<byte[]> frames;
    public ArrayList<BluetoothDevice> devices;


    public FrameFilter.ReadFinishListener finishListener = new FrameFilter.ReadFinishListener() {
        @Override
        public void onReadFinished() {
            if (frames.size() != 0) {
                frames.remove(0);
                devices.remove(0);
                if (frames.size() != 0) {
                    frameFilter.onData(frames.get(0), devices.get(0));
                }
            }
        }
    };

    public FrameFilter frameFilter;

    public DeviceQueue(FrameFilter frameFilter) {
        this.frameFilter = frameFilter;
        this.frames = new ArrayList<>();
        this.devices = new ArrayList<>();
        // The field is static, so the most recently built queue is the one the filter notifies.
        FrameFilter.sReadFinishListener = finishListener;

    }
}
