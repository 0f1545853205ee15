/*
 * Stand-in for the bank's BEIS communication helper: framed socket send and receive.
 * A frame starts with 8 ASCII digits giving the number of bytes that follow (see BEISMessage);
 * receiving returns the whole frame, length field included. Reads and writes go in chunks of
 * bufSize bytes; readTimes, when positive, caps the number of read calls for one frame.
 */
package com.bob.esb.beis.helper.communication;

import com.bob.esb.beis.exception.BEISException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;

public class CommunicationHelper {

    public static byte[] receiveMessage(Socket socket, int timeout, int bufSize, int readTimes) throws IOException {
        if (timeout > 0) {
            socket.setSoTimeout(timeout);
        }
        InputStream in = socket.getInputStream();
        int[] reads = {0};
        byte[] head = new byte[8];
        readFully(in, head, 0, 8, bufSize, readTimes, reads);
        String text = new String(head, Charset.forName("US-ASCII")).trim();
        int rest;
        try {
            rest = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new IOException("BEIS length field is not a number: [" + text + "]");
        }
        if (rest < 0) {
            throw new IOException("BEIS length field is negative: " + rest);
        }
        byte[] frame = new byte[8 + rest];
        System.arraycopy(head, 0, frame, 0, 8);
        readFully(in, frame, 8, rest, bufSize, readTimes, reads);
        return frame;
    }

    public static void sendMessage(byte[] message, Socket socket, int bufSize) throws IOException {
        OutputStream out = socket.getOutputStream();
        int chunk = bufSize > 0 ? bufSize : 1024;
        for (int off = 0; off < message.length; off += chunk) {
            out.write(message, off, Math.min(chunk, message.length - off));
        }
        out.flush();
    }

    /** Connects, sends the frame, reads the reply frame and closes. */
    public static byte[] sendMessage(byte[] message, String host, int port, int connTimeout, int timeout,
            int bufSize, int readTimes) throws BEISException {
        Socket socket = new Socket();
        try {
            try {
                socket.connect(new InetSocketAddress(host, port), Math.max(connTimeout, 0));
            } catch (IOException e) {
                throw new BEISException("BEIS_CONNECT_ERROR", "cannot connect to " + host + ":" + port, e);
            }
            try {
                sendMessage(message, socket, bufSize);
            } catch (IOException e) {
                throw new BEISException("BEIS_SEND_ERROR", "sending to " + host + ":" + port + " failed", e);
            }
            try {
                return receiveMessage(socket, timeout, bufSize, readTimes);
            } catch (SocketTimeoutException e) {
                throw new BEISException("BEIS_TIMEOUT", "no reply from " + host + ":" + port + " within " + timeout + " ms", e);
            } catch (IOException e) {
                throw new BEISException("BEIS_RECEIVE_ERROR", "reading the reply from " + host + ":" + port + " failed", e);
            }
        } finally {
            try {
                socket.close();
            } catch (IOException ignore) {
                // the reply (or the error) is already decided
            }
        }
    }

    private static void readFully(InputStream in, byte[] buf, int off, int len, int bufSize, int readTimes,
            int[] reads) throws IOException {
        int chunk = bufSize > 0 ? bufSize : 1024;
        int done = 0;
        while (done < len) {
            if (readTimes > 0 && reads[0] >= readTimes) {
                throw new IOException("BEIS frame not complete after " + readTimes + " reads");
            }
            int n = in.read(buf, off + done, Math.min(chunk, len - done));
            reads[0]++;
            if (n < 0) {
                throw new IOException("connection closed after " + (off + done) + " bytes");
            }
            done += n;
        }
    }
}
