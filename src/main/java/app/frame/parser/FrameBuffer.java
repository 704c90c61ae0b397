/*
 * Collects bytes into a buffer shared by all instances, recognises a complete frame of type 0x02
 * or 0x03 at its start, verifies its check bytes and passes the frame with its owner to callback.
 * Frames carry a big-endian payload length in bytes 2 and 3 and end with 0x40; type 0x02 uses an
 * XOR byte and type 0x03 a CRC-16/MODBUS pair. After each read the listener is told to reset, and
 * a timeout clears the buffer if no complete frame arrives within timeoutMillis.
 */
package app.frame.parser;

import android.os.Handler;

import java.util.Arrays;

/**
 * 读缓存
 */
public class FrameBuffer {
    /**
     * Created without a Looper argument, so it posts to the thread that builds the instance, which
     * must have one.
     */
    public Handler handler = new Handler();

    /**
     * Static, as is sBufferLength, so every FrameBuffer writes into the same storage.
     */
    public static byte[] sBuffer = new byte[2048];


    public boolean hasData = false;

    public long timeoutMillis = 4000;
    public static int sBufferLength = 0;
    public ReadListener listener;
    public FrameCallback callback;

    public Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            clear();
        }
    };

    public void clear() {
        Arrays.fill(sBuffer, (byte) 0x00);
        hasData = false;
        sBufferLength = 0;
    }

    public void read(byte[] data, Object owner) {
        ByteUtils.logWarn("FrameBuffer", "read: " + ByteUtils.bytesToHex(data));
        // When the chunk would not fit, the old contents are dropped and the chunk is stored from
        // index 0.
        if (sBufferLength + data.length > 2048) {
            System.arraycopy(data, 0, sBuffer, 0, data.length);
            sBufferLength = data.length;
        } else {
            System.arraycopy(data, 0, sBuffer, sBufferLength, data.length);
            sBufferLength += data.length;
        }
        hasData = true;
        if (sBufferLength >= 6) {
            // Type 0x02 frames are payloadLength + 6 bytes, so 2042 is the most that fits in the
            // 2048-byte buffer.
            int payloadLength = ((sBuffer[2] & 0xFF) << 8) + (sBuffer[3] & 0xFF);
            if (payloadLength <= 2042) {
                int frameType = sBuffer[0] & 0xFF;
                if (frameType == 0x02) {
                    // The XOR byte sits at payloadLength + 4 with 0x40 right after, e.g.
                    // payloadLength 3 gives a 9-byte frame with the XOR of bytes 2 to 6 at 7 and
                    // 0x40 at 8. These positions are read regardless of sBufferLength.
                    int checkIndex = payloadLength + 4;
                    if ((sBuffer[checkIndex + 1] & 0xFF) == 0x40) {
                        // 异或校验
                        byte xor = 0;
                        for (int i = 2; i < payloadLength + 4; i++) {
                            xor ^= sBuffer[i];
                        }
                        if (xor == sBuffer[checkIndex]) {
                            int frameLength = payloadLength + 6;
                            byte[] frame = new byte[frameLength];
                            System.arraycopy(sBuffer, 0, frame, 0, frameLength);
                            if (callback != null) {
                                callback.onFrame(frame, owner);
                            }
                            clear();
                        }
                    }
                } else if (frameType == 0x03 && payloadLength <= 2041) {
                    // A type-3 frame is payloadLength + 7 bytes, so 2041 is the most that fits.
                    int checkIndex = payloadLength + 4;
                    if ((sBuffer[checkIndex + 2] & 0xFF) == 0x40) {
                        int contentLength = payloadLength + 2;
                        byte[] content = new byte[contentLength];
                        System.arraycopy(sBuffer, 2, content, 0, contentLength);
                        // The hex round trip leaves values[i] equal to content byte i as 0 to 255;
                        // bytesToHex gives two digits per byte with no spaces, so the replace and
                        // odd-length steps change nothing.
                        String hex = ByteUtils.bytesToHex(content).replace(" ", "").replace(" ", "");
                        if (hex.length() % 2 != 0) {
                            hex = hex + " ";
                        }
                        int count = hex.length() / 2;
                        int[] values = new int[count];
                        for (int i = 0; i < count; i++) {
                            int start = i * 2;
                            values[i] = Integer.parseInt(hex.substring(start, start + 2), 16) & 0xFF;
                        }
                        // CRC-16/MODBUS 校验
                        long crc = 65535L;
                        for (long i = 0L; i <= count - 1; i += 1L) {
                            long highPart = crc / 256L * 256L;
                            long value = crc % 256L + highPart;
                            crc = values[(int) i] ^ value;
                            for (long bit = 0L; bit <= 7L; bit += 1L) {
                                long lowBit = crc & 1L;
                                crc /= 2L;
                                if (lowBit == 1L) {
                                    crc ^= 0xA001L;
                                }
                            }
                        }
                        // The stored CRC is low byte then high byte at checkIndex and checkIndex +
                        // 1, so crcHex is built low first, e.g. 0x1234 gives "3412", matching
                        // stored bytes 0x34 0x12 once uppercased.
                        int crcValue = (int) (crc % 65536L);
                        int highByte = crcValue / 256;
                        int lowByte = crcValue % 256;
                        String lowHex;
                        if (Integer.toHexString(lowByte).length() < 2) {
                            lowHex = "0" + Integer.toHexString(lowByte);
                        } else {
                            lowHex = Integer.toHexString(lowByte);
                        }
                        String crcHex;
                        if (Integer.toHexString(highByte).length() < 2) {
                            crcHex = lowHex + "0" + Integer.toHexString(highByte);
                        } else {
                            crcHex = lowHex + Integer.toHexString(highByte);
                        }
                        byte[] crcBytes = new byte[2];
                        crcBytes[0] = sBuffer[checkIndex];
                        crcBytes[1] = sBuffer[checkIndex + 1];
                        if (crcHex != null && crcHex.toUpperCase().equals(ByteUtils.bytesToHex(crcBytes))) {
                            int frameLength = payloadLength + 7;
                            byte[] frame = new byte[frameLength];
                            System.arraycopy(sBuffer, 0, frame, 0, frameLength);
                            if (callback != null) {
                                callback.onFrame(frame, owner);
                            }
                            clear();
                        }
                    }
                }
                // Once enough bytes for a full frame are held, the buffer is cleared even if the
                // check failed, so a bad frame is dropped rather than kept; other type bytes stay
                // until the timeout or an overflow restart.
                if (frameType == 0x03 && sBufferLength >= payloadLength + 7) {
                    clear();
                } else if (frameType == 0x02 && sBufferLength >= payloadLength + 6) {
                    clear();
                }
            }
        }
        // Called on every read, whether a frame completed or not.
        if (listener != null) {
            listener.reset();
        }
        // A successful frame has already cleared hasData, so the timeout is rearmed only while a
        // partial frame is held; each such read pushes it back by timeoutMillis.
        if (hasData) {
            handler.removeCallbacks(timeoutRunnable);
            handler.postDelayed(timeoutRunnable, timeoutMillis);
        }
    }

    public interface ReadListener {
        void reset();
    }

    public interface FrameCallback {
        void onFrame(byte[] frame, Object owner);
    }

}
