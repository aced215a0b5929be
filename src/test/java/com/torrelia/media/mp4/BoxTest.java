/*
 * Writes a video sample entry with chosen fields into memory, then reads the bytes back by
 * absolute offset to check the size, the type and each field.
 */
package com.torrelia.media.mp4;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;

/** J-105: a video sample entry writes the fields set, at their places in the box. */
@RunWith(RobolectricTestRunner.class)
public class BoxTest {

    @Test
    public void visualSampleEntryWritesItsFields() throws Exception {
        VisualSampleEntry entry = new VisualSampleEntry();
        entry.setVersion(2);
        entry.setWidth(1280);
        entry.setHeight(720);
        entry.setHorizontalResolution(300);
        entry.setVerticalResolution(150.5);
        entry.setFrameCount(3);
        entry.setDepth(32);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entry.getBox(Channels.newChannel(out));
        // ByteBuffer reads big-endian by default, which matches the byte order of the written box.
        ByteBuffer box = ByteBuffer.wrap(out.toByteArray());

        // The size method, the buffer length and the size field at offset 0 must all agree on 86.
        assertEquals(86, entry.getSize());
        assertEquals(86, box.limit());
        assertEquals(86, box.getInt(0));
        assertEquals("avc1", new String(out.toByteArray(), 4, 4, "ISO-8859-1"));
        assertEquals(2, box.getShort(14));
        assertEquals(1280, box.getShort(32));
        assertEquals(720, box.getShort(34));
        // Resolutions are 16.16 fixed point: 300 << 16 = 19660800, and 150.5 gives 9830400 + 32768
        // = 9863168, with the half in the low 16 bits.
        assertEquals(300 << 16, box.getInt(36));
        assertEquals((150 << 16) + (1 << 15), box.getInt(40));
        assertEquals(3, box.getShort(48));
        assertEquals(0, box.get(50));
        assertEquals(32, box.getShort(82));
        // getShort is signed, so two 0xFF bytes read as -1.
        assertEquals(-1, box.getShort(84));
    }
}
