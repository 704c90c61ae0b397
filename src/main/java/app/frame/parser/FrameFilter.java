/*
 * Assembles frames from arbitrary chunks: onData skips to the first 0x02 or 0x03 byte, reads the
 * length from the header, and gathers bytes in backup until the expected length is reached and the
 * chunk ends with 0x40, then passes them to the shared FrameBuffer. Every chunk that does not
 * complete a frame fires the shared finish listener at once and schedules readRunnable, which
 * after 300 ms retries parsing without the first buffered byte. When the FrameBuffer calls reset
 * through listener, the filter state clears and the finish listener fires.
 */
package app.frame.parser;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

import static app.frame.parser.ByteUtils.logDebug;
import static app.frame.parser.ByteUtils.logWarn;

/**
 * 读过滤器
 * 解析输入的字节数组接口
 */
public class FrameFilter {
    public static FrameFilter sInstance;

    public int dataIndex = 0;
    public int lastByte = 0;
    public int dataLength = 0;
    public boolean headerParsed = false;
    /**
     * Bound to the main looper, so readRunnable runs on the main thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    public Object owner;
    public int backupLength;
    public byte[] backup = new byte[1024];
    public static FrameBuffer sFrameBuffer;
    public static ReadFinishListener sReadFinishListener;
    /**
     * Resynchronises after a stall by dropping the first buffered byte, the start byte of the
     * frame that never completed, and feeding the rest to onData, e.g. 02 00 09 03 ... becomes 00
     * 09 03 ..., so the scan next tries the 03. With one byte or none buffered it does nothing.
     */
    public Runnable readRunnable = new Runnable() {
        @Override
        public void run() {
            byte[] restData;
            if (backupLength > 0 && backupLength > 1) {
                restData = new byte[backupLength - 1];
                System.arraycopy(backup, 1, restData, 0, restData.length);
            } else {
                return;
            }
            backupLength--;
            // State is cleared first so onData treats restData as a fresh chunk instead of
            // appending it to backup.
            Arrays.fill(backup, (byte) 0x00); // 先清除缓冲
            backupLength = 0;
            dataLength = 0;
            headerParsed = false;
            logWarn(TAG, " read runnable data: " + ByteUtils.bytesToHex(restData));
            onData(restData, owner);
            logDebug(TAG, "run---->dataIndex:" + dataIndex + ",backupLength: " + backupLength
                    + ", dataLength: " + dataLength);
        }
    };

    private static final String TAG = "ContentFilter";

    /**
     * Given to the FrameBuffer in attachFrameBuffer; the FrameBuffer calls reset after each read.
     */
    public FrameBuffer.ReadListener listener = new FrameBuffer.ReadListener() {
        public void reset() {
            FrameFilter.this.reset();
            if (getReadFinishListener() != null) {
                getReadFinishListener().onReadFinished();
            }
        }
    };

    public final void reset() {
        dataIndex = 0;
        dataLength = 0;
        headerParsed = false;
        backupLength = 0;
        Arrays.fill(backup, (byte) 0x00); // 先清除缓冲
    }

    /**
     * sFrameBuffer is static, so the buffer attached last serves every filter.
     */
    public void attachFrameBuffer(FrameBuffer fb) {
        sFrameBuffer = fb;
        sFrameBuffer.listener = listener;
    }


    public static ReadFinishListener getReadFinishListener() {
        return sReadFinishListener;
    }

    public interface ReadFinishListener {
        void onReadFinished();
    }

    /**
     * inputData must hold at least one byte. lastByte is taken from this raw chunk before any
     * join, and it is what the 0x40 end test checks.
     */
    public void onData(byte[] inputData, Object device) {
        handler.removeCallbacks(readRunnable);
        owner = device;
        dataIndex = 0;
        logDebug(TAG, "dataIndex:" + dataIndex);
        logDebug(TAG, "data:" + ByteUtils.bytesToHex(inputData));
        int preByte = inputData[dataIndex];
        lastByte = inputData[inputData.length - 1];
        if (!headerParsed) {
            // A frame start kept from the last chunk, too short for its header, goes before this one.
            if (backupLength > 0) {
                byte[] joined = new byte[backupLength + inputData.length];
                System.arraycopy(backup, 0, joined, 0, backupLength);
                System.arraycopy(inputData, 0, joined, backupLength, inputData.length);
                inputData = joined;
            }
            // reset() empties backup, which is why its bytes were joined into inputData first.
            reset();
            // If no start byte is found, preByte is left at the last byte, which reaches the final
            // else branch and ends the read.
            while (dataIndex < inputData.length) {
                preByte = inputData[dataIndex];
                if (preByte == 0x02 || preByte == 0x03) {
                    break;
                } else {
                    dataIndex++;
                }
            }

            logDebug(TAG, "read: ----------" + dataLength);
            if (preByte == 0x03) {
                if (dataIndex + 3 < inputData.length) {
                    // Length is header bytes 2 and 3 plus the frame overhead, 7 for type 0x03 and
                    // 6 for 0x02, e.g. 00 05 gives 12 for type 0x03. If the header is cut off,
                    // headerParsed stays false and the partial bytes are kept in backup for the
                    // next chunk.
                    dataLength += inputData[dataIndex + 2] << 8;
                    dataLength += inputData[dataIndex + 3] & 0x00FF;
                    dataLength += 4 + 3;
                    logDebug(TAG, "dataLength03:" + dataLength);
                    headerParsed = true;
                }
            } else if (preByte == 0x02) {
                if (dataIndex + 3 < inputData.length) {
                    dataLength += inputData[dataIndex + 2] << 8;
                    dataLength += inputData[dataIndex + 3] & 0x00FF;
                    dataLength += 4 + 2;
                    logDebug(TAG, "dataLength02:" + dataLength);
                    headerParsed = true;
                }
            } else {
                reset();
                if (sReadFinishListener != null) {
                    sReadFinishListener.onReadFinished();
                }
                return;
            }
        }

        // backup holds 1024 bytes; a chunk that would overflow it drops all gathered data and ends
        // the read.
        if (backupLength + (inputData.length - dataIndex) > backup.length) {
            logWarn(TAG, "data exceeds backup capacity, backupLength: " + backupLength
                    + ", incoming: " + (inputData.length - dataIndex));
            reset();
            if (sReadFinishListener != null) {
                sReadFinishListener.onReadFinished();
            }
            return;
        }

        // In the second branch backupLength is zero after reset(), so both branches write at the
        // current backupLength.
        if (headerParsed) {
            System.arraycopy(inputData, dataIndex, backup, backupLength, inputData.length - dataIndex);
            backupLength += (inputData.length - dataIndex);
        } else {
            System.arraycopy(inputData, dataIndex, backup, 0, inputData.length - dataIndex);
            backupLength += (inputData.length - dataIndex);
        }
        if (dataLength <= 1024 && dataLength > 1) {
            logWarn(TAG, "dataEnd : " + lastByte);
        }

        logDebug(TAG, "dataIndex:" + dataIndex + ",backupLength: " + backupLength + ", dataLength: " + dataLength);
        // The whole backup is handed on, including any bytes past dataLength, and FrameBuffer
        // checks the frame itself.
        if (dataLength != 0 && backupLength != 0 && backupLength >= dataLength && lastByte == 0x40 && dataLength <= 1024) {
            byte[] result = new byte[backupLength];
            System.arraycopy(backup, 0, result, 0, backupLength);
            reset();
            logWarn(TAG, "get enough data: " + ByteUtils.bytesToHex(result));
            if (sFrameBuffer != null) {
                sFrameBuffer.read(result, owner);
            } else {
                logDebug(TAG, "frameBuffer is null");
            }
        } else {
            // Incomplete: the finish listener fires now, and readRunnable retries in 300 ms unless
            // another chunk arrives first, since onData cancels it.
            handler.postDelayed(readRunnable, 300);
            if (sReadFinishListener != null) {
                ReadFinishListener listener = sReadFinishListener;
                logWarn(TAG, "onReadFinished");
                listener.onReadFinished();
            }
        }
    }

}
