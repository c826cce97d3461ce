package com.taldazo.tmr.app.core.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TcpFrameBufferTest {

    private static byte[] b(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static List<String> text(TcpFrameBuffer.Batch batch) {
        List<String> out = new ArrayList<>();
        for (byte[] f : batch.frames) out.add(new String(f, StandardCharsets.US_ASCII));
        return out;
    }

    @Test
    public void framesSplitAcrossChunksWithoutEmptyFrames() {
        TcpFrameBuffer buf = new TcpFrameBuffer();
        assertEquals(List.of(), text(buf.append(b("  12.0"))));
        assertEquals(6, buf.pending());
        TcpFrameBuffer.Batch batch = buf.append(b("50kg\r\n\r\n13.1\n\r14"));
        assertEquals(Arrays.asList("  12.050kg", "13.1"), text(batch));
        assertNull(batch.dropReason);
        assertEquals(List.of("14"), text(buf.flushResidual()));
        // off/len select the slice
        assertEquals(List.of("15"), text(buf.append(b("xx15\nyy"), 2, 3)));
    }

    @Test
    public void tooLongFrameAndOverflowAreDropped() {
        TcpFrameBuffer buf = new TcpFrameBuffer();
        byte[] big = new byte[300];
        Arrays.fill(big, (byte) '1');
        buf.append(big);
        TcpFrameBuffer.Batch batch = buf.append(b("\n12\n"));
        assertEquals(List.of("12"), text(batch));
        assertEquals(300, batch.droppedBytes);
        assertEquals(TcpFrameBuffer.DROP_TOO_LONG, batch.dropReason);

        byte[] huge = new byte[1000];
        Arrays.fill(huge, (byte) '2');
        buf.append(huge);
        batch = buf.append(b("333333333333333333333333333333\n"));
        assertEquals(1030, batch.droppedBytes);
        assertEquals(TcpFrameBuffer.DROP_BUFFER_OVERFLOW, batch.dropReason);
        assertEquals(List.of(), text(batch));
        assertEquals(0, buf.pending());

        // the rest of an overflowed line, up to its boundary, is no frame of its own
        buf.append(huge);
        buf.append(b("333333333333333333333333333333"));
        assertEquals(List.of("5.0kg"), text(buf.append(b("45\n5.0kg\n"))));
    }
}
