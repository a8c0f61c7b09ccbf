/*
 * Sends one file to a peer over a pair of byte streams using OBEX: a CONNECT that agrees on a
 * packet size, then PUT packets carrying the name, total length and file data, then a DISCONNECT.
 * sendFile drives the whole exchange and blocks in readResponse after every request, so requests
 * and replies strictly alternate on the shared streams. writeShort and writeInt build the
 * big-endian length fields inside packets. Progress goes to the listener as a percentage, and any
 * IOException ends the transfer with false.
 */
package com.renledex.xiangshui.devicemanager.ble;

import com.renledex.xiangshui.common.interfs.IProgressListener;
import com.renledex.xiangshui.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * 用 OBEX(对象推送: CONNECT, PUT 分包, DISCONNECT)经 RFCOMM 流发送固件文件
 */
public class ObexUtil {
    private static final String TAG = ObexUtil.class.getSimpleName();

    private static final int OP_CONNECT = 0x80;
    private static final int OP_DISCONNECT = 0x81;
    private static final int OP_PUT = 0x02;
    private static final int OP_PUT_FINAL = 0x82;
    private static final int RSP_CONTINUE = 0x90;
    private static final int RSP_SUCCESS = 0xA0;
    private static final int HI_NAME = 0x01;
    private static final int HI_LENGTH = 0xC3;
    private static final int HI_BODY = 0x48;
    private static final int HI_END_OF_BODY = 0x49;
    /**
     * Largest packet, 8192 bytes, that this side announces in CONNECT and ever sends.
     */
    private static final int MAX_PACKET = 0x2000;

    private DataInputStream mIn;
    private OutputStream mOut;

    public ObexUtil(InputStream in, OutputStream out) {
        this.mIn = new DataInputStream(in);
        this.mOut = out;
    }

    /**
     * Returns true only when the final PUT gets a success reply. The streams stay open for the
     * caller; only the file stream is closed here.
     */
    public boolean sendFile(File file, IProgressListener listener) {
        InputStream fileIn = null;
        try {
            // CONNECT: 版本 1.0, 标志 0, 本端最大包长
            byte[] connect = {(byte) OP_CONNECT, 0, 7, 0x10, 0, (byte) (MAX_PACKET >> 8), (byte) MAX_PACKET};
            mOut.write(connect);
            mOut.flush();
            byte[] rsp = readResponse();
            if ((rsp[0] & 0xFF) != RSP_SUCCESS) {
                LogUtil.log(TAG + " connect rsp:" + (rsp[0] & 0xFF));
                return false;
            }
            // The CONNECT reply carries the peer's maximum packet size in bytes 5 and 6.
            int peerMax = ((rsp[5] & 0xFF) << 8) | (rsp[6] & 0xFF);
            // The 6 bytes reserved are the PUT opcode with its length and the body header with its
            // length. With a peer max of 0x2000, bodyMax is 8186, so every packet stays within
            // min(peer, MAX_PACKET).
            int bodyMax = Math.min(peerMax, MAX_PACKET) - 6;

            long total = file.length();
            long sent = 0;
            fileIn = new FileInputStream(file);
            boolean first = true;
            byte[] chunk = new byte[bodyMax];
            while (true) {
                ByteArrayOutputStream headers = new ByteArrayOutputStream();
                if (first) {
                    // OBEX names are null-terminated UTF-16BE. For "fw.bin" that is 7 chars, 14
                    // bytes, so the name header is 17 bytes.
                    byte[] name = (file.getName() + "\0").getBytes(Charset.forName("UTF-16BE"));
                    headers.write(HI_NAME);
                    writeShort(headers, name.length + 3);
                    headers.write(name);
                    headers.write(HI_LENGTH);
                    writeInt(headers, (int) total);
                    first = false;
                }
                // The name and length headers take room from the first packet only. For "fw.bin"
                // the headers are 17 + 5 = 22 bytes, leaving 8164 for data when bodyMax is 8186.
                int room = bodyMax - headers.size();
                int n = fileIn.read(chunk, 0, room);
                // End of stream or reaching the announced length makes this the final packet. An
                // empty file reads -1 at once and is sent as a single PUT_FINAL with an empty
                // end-of-body.
                boolean last = n <= 0 || sent + n >= total;
                if (n < 0) {
                    n = 0;
                }
                headers.write(last ? HI_END_OF_BODY : HI_BODY);
                writeShort(headers, n + 3);
                headers.write(chunk, 0, n);

                ByteArrayOutputStream packet = new ByteArrayOutputStream();
                packet.write(last ? OP_PUT_FINAL : OP_PUT);
                writeShort(packet, headers.size() + 3);
                headers.writeTo(packet);
                mOut.write(packet.toByteArray());
                mOut.flush();

                rsp = readResponse();
                int code = rsp[0] & 0xFF;
                sent += n;
                if (last) {
                    if (code != RSP_SUCCESS) {
                        LogUtil.log(TAG + " put final rsp:" + code);
                        return false;
                    }
                    break;
                }
                // Intermediate packets accept either continue or success. Only the final one must
                // be success.
                if (code != RSP_CONTINUE && code != RSP_SUCCESS) {
                    LogUtil.log(TAG + " put rsp:" + code);
                    return false;
                }
                // Example: 8164 of 20000 bytes gives 40. The final packet does not report here;
                // 100 is sent after the loop.
                if (listener != null && total > 0) {
                    listener.onProgressChanged((int) (sent * 100 / total));
                }
            }
            if (listener != null) {
                listener.onProgressChanged(100);
            }
            mOut.write(new byte[]{(byte) OP_DISCONNECT, 0, 3});
            mOut.flush();
            // The disconnect reply code is not checked, but an IOException while reading it still
            // makes the method return false.
            readResponse();
            return true;
        } catch (IOException e) {
            LogUtil.log(TAG + " sendFile " + e);
            return false;
        } finally {
            if (fileIn != null) {
                try {
                    fileIn.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * 读一个应答包: code(1) len(2) 其余
     */
    private byte[] readResponse() throws IOException {
        byte[] head = new byte[3];
        mIn.readFully(head);
        int len = ((head[1] & 0xFF) << 8) | (head[2] & 0xFF);
        // The buffer is at least 7 bytes so sendFile can read rsp[5] and rsp[6] even from a short
        // reply; the extra bytes stay zero.
        byte[] packet = new byte[Math.max(len, 7)];
        System.arraycopy(head, 0, packet, 0, 3);
        mIn.readFully(packet, 3, len - 3);
        return packet;
    }

    private static void writeShort(ByteArrayOutputStream out, int v) {
        out.write((v >> 8) & 0xFF);
        out.write(v & 0xFF);
    }

    /**
     * Four big-endian bytes, written as the high 16 bits and then the low 16 bits.
     */
    private static void writeInt(ByteArrayOutputStream out, int v) {
        writeShort(out, v >>> 16);
        writeShort(out, v & 0xFFFF);
    }
}
