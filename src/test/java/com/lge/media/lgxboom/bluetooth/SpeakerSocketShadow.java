package com.lge.media.lgxboom.bluetooth;

import android.bluetooth.BluetoothSocket;

import com.lge.media.lgxboom.standin.StandInSpeaker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's RFCOMM socket with a stand-in speaker at its far end: connecting to an address where
 * a speaker is placed hands the socket's two pipes to it; no speaker there, no connection. Like
 * the platform's socket, what is written goes out at once, a read on a closed link throws, and
 * closing the socket closes the link.
 */
@Implements(BluetoothSocket.class)
public class SpeakerSocketShadow extends ShadowBluetoothSocket {
    private static final Map<String, StandInSpeaker> speakers = new ConcurrentHashMap<>();

    @RealObject
    private BluetoothSocket socket;

    public static void place(StandInSpeaker speaker) {
        speakers.put(speaker.getAddress(), speaker);
    }

    public static void clear() {
        speakers.clear();
    }

    @Implementation
    @Override
    protected void connect() throws IOException {
        StandInSpeaker speaker = speakers.get(socket.getRemoteDevice().getAddress());
        if (speaker == null) {
            throw new IOException("read failed, socket might closed or timeout");
        }
        super.connect();
        speaker.attach(getOutputStreamSink(), getInputStreamFeeder());
    }

    @Implementation
    @Override
    protected InputStream getInputStream() {
        return new FilterInputStream(super.getInputStream()) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                if (n < 0) {
                    throw new IOException("bt socket closed, read return: " + n);
                }
                return n;
            }
        };
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return new FilterOutputStream(super.getOutputStream()) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                out.flush();
            }
        };
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        super.close();
        getInputStreamFeeder().close();
        super.getOutputStream().close();
    }
}
