/*
 * Sends command byte arrays to a USB device as framed packets and gathers the device's replies.
 * write either starts a transfer at once, queues the frame, or for a priority frame cancels the
 * running transfer and replaces it. Each ApduTransfer frames its command in its constructor. It
 * then runs on the single-thread default pool, sending each frame, reading its reply, following
 * continuation replies and posting the assembled data to the listener through the main looper.
 * busy and currentSession are shared by the caller, pool and main threads. When a transfer ends,
 * the CommandTask handler clears busy and calls sendNext.
 */
package device.transport;

import android.content.Context;

import app.codec.ByteEncoder;
import app.frame.parser.ByteUtils;
import ble.bridge.DeviceListener;
import ble.bridge.MessageSender;
import device.transport.ThreadPoolManager.ManagedPool;
import usb.driver.UsbDeviceDriver;

import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class UsbApduChannel extends UsbDeviceDriver {

    /**
     * Holds commands waiting behind the running transfer; sendNext takes the oldest one each time
     * a transfer ends.
     */
    public ConcurrentLinkedQueue pendingFrames = new ConcurrentLinkedQueue();

    /**
     * True while a transfer owns the link. Each ApduTransfer constructor sets it, and it is
     * cleared on failure, on a delivered response, on cancel and by the main-looper handler.
     */
    public volatile boolean busy = false;
    public ApduTransfer currentSession;
    /**
     * Timeout for transfers started by sendNext. Each queued write overwrites it, so the last
     * queued timeout applies to every frame dequeued later.
     */
    public int timeoutMillis = 10000;

    public UsbApduChannel(int flags, Context context, UsbListener listener) {
        super(flags, context, listener);
    }

    /**
     * Starts the oldest queued frame unless a transfer is running or nothing is waiting; the new
     * ApduTransfer sets busy.
     */
    public synchronized void sendNext() {
        if (busy) {
            return;
        }
        if (pendingFrames.isEmpty()) {
            return;
        }
        byte[] frame = (byte[]) pendingFrames.poll();
        currentSession = new ApduTransfer(frame, this.timeoutMillis, this);
        ManagedPool pool = ThreadPoolManager.getDefaultPool();
        pool.execute(currentSession);
    }

    @Override
    public void disconnect() {
        this.busy = false;
        if (this.currentSession != null) {
            this.currentSession.cancel();
        }
        // shutdown lets already submitted tasks finish but takes no new ones; ManagedPool.execute
        // builds a fresh executor on the next submission.
        ManagedPool pool = ThreadPoolManager.getDefaultPool();
        if (pool.executor != null && (!pool.executor.isShutdown() || pool.executor.isTerminating())) {
            pool.executor.shutdown();
        }
        super.disconnect();
    }

    /**
     * Non-empty input must hold at least six bytes, because bytes[4] and bytes[5] pick the path;
     * null or empty input is ignored.
     */
    public synchronized void write(byte[] bytes, int timeout) {
        if (bytes == null || bytes.length == 0) {
            return;
        }

        ByteUtils.logVerbose("USB", "write=" + ByteEncoder.toHex(bytes));
        // Frames with bytes[4] == -37 and bytes[5] == 8 skip the queue: any running transfer is
        // cancelled and this one starts at once, while pendingFrames is left untouched.
        if (bytes[4] == -37 && bytes[5] == 8) {
            if (this.currentSession != null) {
                ByteUtils.logVerbose("USB", "取消交易");
                this.busy = false;
                this.currentSession.cancel();
                this.currentSession = null;
            }

            this.currentSession = new ApduTransfer(bytes, timeout, this);
            ManagedPool pool = ThreadPoolManager.getDefaultPool();
            pool.execute(this.currentSession);
        } else {
            // A frame starts at once only if nothing is queued and nothing is running, which keeps
            // frames in arrival order.
            if (this.pendingFrames.isEmpty() && !this.busy) {
                this.busy = true;
                this.currentSession = new ApduTransfer(bytes, timeout, this);
                ManagedPool pool = ThreadPoolManager.getDefaultPool();
                pool.execute(this.currentSession);
            } else {
                this.timeoutMillis = timeout;
                pendingFrames.add(bytes);
            }
        }
    }

    /**
     * Carries one command's whole exchange: the constructor frames it, and CommandTask.run sends
     * the frames on the pool thread.
     */
    public static class ApduTransfer extends CommandTask {

        public final String tag = ApduTransfer.class.getSimpleName();
        public UsbApduChannel channel;
        public LinkedList<byte[]> packets;

        public int baseTimeout;
        public int expectedLength = 0;
        /**
         * Read budget in milliseconds. The extended path decrements it across every read of the
         * transfer, so later frames get only what is left.
         */
        public int remainingTimeout;
        public byte[] responseBuffer;
        public boolean running;

        public ApduTransfer(byte[] bytes, int timeout, UsbApduChannel channel) {
            this.channel = channel;
            this.channel.busy = true;
            this.baseTimeout = timeout;
            this.remainingTimeout = this.baseTimeout;
            // Commands longer than nine bytes whose bytes[4..5] are -44,1 or -40,1 add bytes[9]
            // whole seconds to the budget: base 10000 with bytes[9] = 30 gives 40000. A bytes[9]
            // of 0 leaves the budget at base, so readResponse uses a single read.
            if (bytes.length > 9 && ((bytes[4] == -44 && bytes[5] == 1) || (bytes[4] == -40 && bytes[5] == 1))) {
                this.remainingTimeout = this.baseTimeout + ByteEncoder.toUnsigned(bytes[9]) * 1000;
            }
            // Split the command into 230-byte chunks, each wrapped in a 15-byte frame header
            LinkedList frames = new LinkedList();
            try {
                int sendbyte = bytes.length;
                int apduLength = sendbyte + 5;
                // Each frame carries at most 230 payload bytes. For example, 500 bytes gives 2
                // full frames and a 40-byte rest, so three frames with byte 12 = 3 and byte 13 =
                // 1, 2, 3. A 460-byte command gives exactly two frames with byte 12 = 2.
                int apduPacketNum = sendbyte / (255 - 25);
                int apduLast = sendbyte % 230;

                ByteUtils.logWarn("a", "sendbytes=" + sendbyte + ", adpuPacketNum=" + apduPacketNum + ",apduLast=" + apduLast);
                if (apduPacketNum == 0) {
                    // Commands under 230 bytes fit in one frame: 20 bytes yield a 35-byte frame
                    // with length field 25 and byte 14 = 20.
                    byte[] frame = new byte[sendbyte + 15];
                    frame[0] = 0x6f;
                    System.arraycopy(ByteEncoder.intToBytes(apduLength, 4), 0, frame, 1, 4);

                    frame[5] = 0;
                    frame[6] = 0;
                    frame[7] = 0;
                    frame[8] = 0;
                    frame[9] = 0;

                    frame[10] = 0x6f;
                    frame[11] = 0x36;

                    frame[12] = 0x00;
                    frame[13] = 0x00;

                    frame[14] = ByteEncoder.toByte(sendbyte);
                    System.arraycopy(bytes, 0, frame, 15, sendbyte);
                    frames.add(frame);
                } else {
                    int i = 0;
                    while (i < apduPacketNum) {
                        int realSent = 230;
                        // Full frames are 15 header bytes plus 230 payload bytes; the length field
                        // 235 is payload plus 5, as in the single-frame case.
                        byte[] frame = new byte[250 - 5];
                        frame[0] = 0x6f;

                        System.arraycopy(ByteEncoder.intToBytes(235, 4), 0, frame, 1, 4);

                        frame[5] = 0;
                        frame[6] = 0;
                        frame[7] = 0;
                        frame[8] = 0;
                        frame[9] = 0;

                        frame[10] = 0x6f;
                        frame[11] = 0x36;
                        if (apduLast > 0) {
                            frame[12] = (byte) (apduPacketNum + 1);
                        } else {
                            frame[12] = (byte) apduPacketNum;
                        }
                        frame[13] = (byte) (i + 1);
                        frame[14] = ByteEncoder.toByte(realSent);

                        System.arraycopy(bytes, i * 230, frame, 15, realSent);
                        frames.add(frame);
                        i++;
                    }
                    if (apduLast > 0) {
                        byte[] frame = new byte[apduLast + 15];
                        frame[0] = 0x6f;
                        int realSent2 = apduLast + 5;
                        System.arraycopy(ByteEncoder.intToBytes(realSent2, 4), 0, frame, 1, 4);

                        frame[5] = 0;
                        frame[6] = 0;
                        frame[7] = 0;
                        frame[8] = 0;
                        frame[9] = 0;

                        frame[10] = 0x6f;
                        frame[11] = 0x36;

                        frame[12] = (byte) (apduPacketNum + 1);
                        frame[13] = (byte) (apduPacketNum + 1);
                        frame[14] = ByteEncoder.toByte(apduLast);

                        System.arraycopy(bytes, apduPacketNum * 230, frame, 15, apduLast);
                        frames.add(frame);
                    }
                }
            } catch (Exception e) {
                // A framing failure leaves packets null, so sendNextPacket sends nothing.
                frames = null;
                e.printStackTrace();
            }
            this.packets = frames;
        }

        /**
         * Sends the front frame and reads its reply. readResponse calls back here after each
         * accepted reply, so all frames go out by recursion within one run. A write count of 0 or
         * less clears busy and leaves the remaining frames unsent.
         */
        public void sendNextPacket() {
            if (this.packets != null && this.packets.size() > 0) {
                byte[] bytes = (byte[]) this.packets.pollFirst();
                int count = this.channel.write(bytes, bytes.length, this.baseTimeout);
                ByteUtils.logVerbose(this.tag, "sendRet=" + count);
                if (count <= 0) {
                    this.channel.busy = false;
                } else {
                    readResponse();
                }
            }
        }

        public void cancel() {
            this.running = false;
            this.channel.busy = false;
            mainHandler.removeCallbacks(null);
        }

        public void readResponse() {
            byte[] readBytes = new byte[1024];
            int count;
            int i;
            // The budget differs from base only when the constructor extended it. In that case
            // 1-second polls are used; otherwise one read waits the whole base timeout.
            if (this.remainingTimeout != this.baseTimeout) {
                // Extended timeout: poll in 1-second steps until data arrives or time runs out
                this.running = true;
                i = -1;
                // For example, a 40000 ms budget allows at most 40 one-second reads, and cancel
                // stops the loop at its next check.
                while (this.remainingTimeout > 0 && this.running) {
                    i = this.channel.read(readBytes, 1024, 1000);
                    if (i > 0) {
                        this.running = false;
                        break;
                    }
                    this.remainingTimeout -= 1000;
                }
            } else {
                i = this.channel.read(readBytes, 1024, this.remainingTimeout);
            }
            count = i;
            ByteUtils.logVerbose(this.tag, "readRet=" + count);
            if (count <= 0) {
                this.channel.busy = false;
                return;
            }
            // Replies must start with 128; anything else drops the remaining frames and clears
            // busy.
            if (ByteEncoder.toUnsigned(readBytes[0]) == 128) {
                byte[] rawData = new byte[count];
                System.arraycopy(readBytes, 0, rawData, 0, count);
                ByteUtils.logVerbose(this.tag, "recv bytes =" + ByteEncoder.toHex(rawData));
                byte[] data;
                // 0x61: more response data is pending, request it with the announced length
                if (count == 12 && ByteEncoder.toUnsigned(rawData[10]) == 97) {
                    // A 12-byte reply holds no data, only the length in byte 11. The command from
                    // ByteUtils.buildCommand asks for that many bytes, and the reply is read by
                    // recursion.
                    this.expectedLength = ByteEncoder.toUnsigned(rawData[11]);
                    ByteUtils.logVerbose(this.tag, "recv data len=" + this.expectedLength);
                    data = ByteUtils.buildCommand(this.expectedLength);
                    if (this.channel.write(data, data.length, this.baseTimeout) <= 0) {
                        this.channel.busy = false;
                        return;
                    } else {
                        readResponse();
                        return;
                    }
                } else if (count > 12 && ByteEncoder.toUnsigned(rawData[count - 2]) == 97) {
                    // A longer reply ending in 97 and a length has 10 header bytes and 2 trailing
                    // bytes around its data. For example, count 40 copies 28 bytes from offset 10
                    // into responseBuffer, and then the next piece is requested.
                    this.expectedLength = ByteEncoder.toUnsigned(rawData[count - 1]);
                    try {
                        if (ByteEncoder.toUnsigned(rawData[0]) != 128 || ByteEncoder.toUnsigned(rawData[count - 2]) != 97) {
                            data = null;
                        } else {
                            int len = count - 6 - 6;
                            data = new byte[len];
                            System.arraycopy(rawData, 10, data, 0, len);
                        }
                    } catch (Exception e) {
                        data = null;
                        e.printStackTrace();
                    }
                    if (data != null) {
                        if (this.responseBuffer == null) {
                            this.responseBuffer = data;
                        } else {
                            byte[] response = new byte[(this.responseBuffer.length + data.length)];
                            System.arraycopy(this.responseBuffer, 0, response, 0, this.responseBuffer.length);
                            System.arraycopy(data, 0, response, this.responseBuffer.length, data.length);
                            this.responseBuffer = response;
                        }
                    }
                    ByteUtils.logVerbose(this.tag, "recv data len=" + this.expectedLength);
                    data = ByteUtils.buildCommand(this.expectedLength);
                    if (this.channel.write(data, data.length, this.baseTimeout) <= 0) {
                        this.channel.busy = false;
                        return;
                    } else {
                        readResponse();
                        return;
                    }
                } else if (count <= 10 + this.expectedLength || ByteEncoder.toUnsigned(rawData[10

                        + this.expectedLength]) != 144) {
                    // Reached when the reply is too short to hold expectedLength data bytes plus a
                    // status byte at offset 10 + expectedLength, or when that byte is not 144; the
                    // remaining frames are dropped.
                    this.packets.clear();
                    this.channel.busy = false;
                } else if (this.expectedLength > 0) {
                    // The last piece starts at offset 10; it is appended, and the whole buffer
                    // goes to the main looper.
                    byte[] recvData = new byte[this.expectedLength];
                    System.arraycopy(rawData, 10, recvData, 0, this.expectedLength);
                    if (this.responseBuffer == null) {
                        this.responseBuffer = recvData;
                    } else {
                        data = new byte[(this.responseBuffer.length + recvData.length)];
                        System.arraycopy(this.responseBuffer, 0, data, 0, this.responseBuffer.length);
                        System.arraycopy(recvData, 0, data, this.responseBuffer.length, recvData.length);
                        this.responseBuffer = data;
                    }
                    ByteUtils.logVerbose(this.tag, "rec mpos data= " + ByteEncoder.toHex(recvData));
                    // The runnable reads responseBuffer when it runs on the main looper, passes it
                    // to the owner's handler and then nulls it. The listener must be a
                    // DeviceListener, or the cast throws.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            UsbListener listener = channel.listener;
                            if (listener != null) {
                                byte[] response = responseBuffer;
                                DeviceListener deviceListener = (DeviceListener) listener;
                                deviceListener.owner.handler.post(new MessageSender(deviceListener, response));
                            }
                            responseBuffer = null;
                        }
                    });
                    this.channel.busy = false;
                    sendNextPacket();
                } else {
                    // No data was announced and the status byte at offset 10 was 144, so the next
                    // frame is sent.
                    sendNextPacket();
                }
                this.expectedLength = 0;
            } else {
                this.channel.busy = false;
                this.packets.clear();
            }
        }
    }
}
