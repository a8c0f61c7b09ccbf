/*
 * Encodes a SocketFrame to a ByteBuffer and parses the buffer's backing array, checking that each
 * header field and the content come back unchanged.
 */
package com.renledex.xiangshui.devicemanager.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SocketFrameTest {

    @Test
    public void encodeThenDecode() {
        // The static channel id is what the parsed frame reports as its gallery, checked as 0x1234
        // below.
        SocketFrame.ChannelID = 0x1234;
        byte[] content = {0, 83, 1, 2, 3};
        SocketFrame frame = new SocketFrame(SocketFrame.KIND_POST, (short) 256, (short) 2, content);
        frame.setMsgStatus((short) 3);

        ByteBuffer buffer = frame.toByteBuffer();
        // A 5-byte content gives HEAD_LEN + 5 bytes; the absolute getInt(0) reads the first four
        // bytes, which hold 5, without moving the position.
        assertEquals(SocketFrame.HEAD_LEN + content.length, buffer.remaining());
        assertEquals(content.length, buffer.getInt(0));

        SocketFrame back = SocketFrame.parse(buffer.array());
        assertEquals(SocketFrame.KIND_POST, back.getKind());
        // 256 does not fit in one byte, so this checks that the message type keeps both of its
        // bytes.
        assertEquals(256, back.getMsgType());
        assertEquals(3, back.getMsgStatus());
        assertEquals(0x1234, back.getGallery());
        assertEquals(2, back.getDeviceType());
        assertArrayEquals(content, back.getMsgContent());
    }
}
