/*
 * Feeds byte chunks to a FrameFilter or straight to a FrameBuffer and checks which whole frames
 * come out; frames reach the frames list through the buffer callback that filter() sets.
 */
package app.frame.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Frames cut into chunks as a reader sends them. */
@RunWith(RobolectricTestRunner.class)
public class FrameParserTest {
    private final List<byte[]> frames = new ArrayList<>();

    /**
     * Wires a fresh FrameBuffer under a new FrameFilter so each frame the buffer completes is
     * added to frames; the owner argument is ignored.
     */
    private FrameFilter filter() {
        FrameBuffer buffer = new FrameBuffer();
        buffer.callback = (frame, owner) -> frames.add(frame);
        FrameFilter filter = new FrameFilter();
        filter.attachFrameBuffer(buffer);
        return filter;
    }

    @Test
    public void aFrameWhoseHeaderIsSplitAcrossChunksIsKept() {
        // type 2, one payload byte 0xAA, xor of bytes 2..4 = 0xAB, end 0x40
        byte[] frame = {0x02, 0x00, 0x00, 0x01, (byte) 0xAA, (byte) 0xAB, 0x40};
        FrameFilter filter = filter();
        // The cut falls after the third byte, so the filter must keep the partial header until the
        // second call brings the rest.
        filter.onData(new byte[] {0x02, 0x00, 0x00}, null);
        filter.onData(new byte[] {0x01, (byte) 0xAA, (byte) 0xAB, 0x40}, null);
        assertEquals(1, frames.size());
        assertArrayEquals(frame, frames.get(0));
    }

    @Test
    public void aType3HeaderTooLongForTheBufferIsNoFrame() {
        FrameBuffer buffer = new FrameBuffer();
        buffer.clear();
        buffer.read(new byte[] {0x03, 0x00, 0x07, (byte) 0xFA, 0x00, 0x00}, null);
        assertEquals(0, frames.size());
    }
}
