/*
 * Keeps one Bluetooth RFCOMM link open to a peer, reached either by accepting an incoming
 * connection or by dialling a given address with the service UUID from BluetoothConstants. It
 * frames outgoing commands and passes incoming bytes to the service's device manager. Three worker
 * threads share the integer state and the thread fields, guarded by the SppConnection monitor:
 * AcceptThread listens, ConnectThread dials, and ConnectedThread owns the open socket. The state
 * starts at 0, init resets it to 1 and listens, connect moves it to 2, connected moves it to 3,
 * and stop returns it to 0. Progress and failures reach the caller as Handler messages 50, 51, 52
 * and 75 with Bundle extras, and connect does nothing until init has run.
 */
package com.lge.media.lgxboom.bluetooth.protocol;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.bluetooth.controller.BluetoothConstants;
import com.lge.media.lgxboom.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class SppConnection {
    /**
     * Thread of the live link; within this class it is assigned only by connected and cleared by
     * init, stop and connected while holding the SppConnection lock.
     */
    public ConnectedThread connectedThread;
    /**
     * Listener started by listen; init and stop cancel it and clear the reference.
     */
    private AcceptThread acceptThread;
    /**
     * Outgoing attempt in flight; ConnectThread clears this itself on success, before calling
     * connected.
     */
    private ConnectThread connectThread;
    private final BTControllerService service;
    /**
     * Name, address and device of the last connect request; connectionFailed copies the name and
     * address into message 52.
     */
    private String deviceAddress = null;
    private String deviceName = null;
    private BluetoothDevice device = null;
    /**
     * Read and written only under the SppConnection monitor: 0 at construction and after stop, 1
     * idle and listening, 2 outgoing attempt pending, 3 connected.
     */
    private int state;
    /**
     * Receives every status message; the codes are plain integers, with details in a Bundle or in
     * msg.obj.
     */
    private final Handler handler;

    /**
     * Nothing starts here; state stays 0 until init runs, so connect is ignored until then.
     */
    public SppConnection(Handler handler, BTControllerService service) {
        this.service = service;
        this.handler = handler;
    }

    /**
     * This sets state 1 but does not cancel threads or restart listening. The callers in
     * ConnectThread run init right after it.
     */
    private void connectionFailed(final int connectionType, final BluetoothDevice device) {

        Logger.getInstance().logInfo(0, "***********************************************************************");
        Logger.getInstance().logInfo(0, "AudioController : connectionFailed()");
        Logger.getInstance().logInfo(0, "***********************************************************************");

        setState(1);

        // Report the failure to the handler
        Message msg = handler.obtainMessage(52);
        // The message object is the device that was dialled, and the bundle adds the failure code
        // passed in (0 or 1 from ConnectThread) plus the last name and address stored by connect.
        msg.obj = device;
        Bundle bundle = new Bundle();
        bundle.putInt("SPP_CONNECTION_FAIL_CODE", connectionType);

        bundle.putString("last_devicename", deviceName);
        bundle.putString("last_deviceaddress", deviceAddress);
        msg.setData(bundle);

        handler.sendMessage(msg);
    }

    private void connectionLost() {
        Logger.getInstance().logInfo(0, "***********************************************************************");
        Logger.getInstance().logInfo(0, "AudioController : connectionLost()");
        Logger.getInstance().logInfo(0, "***********************************************************************");

        // init cancels every thread, including the connected thread that reports the loss, and
        // starts listening again before message 51 is sent.
        init();

        // Message 51 carries no object or bundle, so the receiver learns only that the link ended.
        Message msg = handler.obtainMessage(51);
        handler.sendMessage(msg);
    }

    /**
     * Can be called in any state and more than once, since each cancel is guarded by a null check
     * and each field is cleared right after it.
     */
    public synchronized void init() {

        Logger.getInstance().logInfo(0, "***********************************************************************");
        Logger.getInstance().logInfo(0, "AudioController : init()");
        Logger.getInstance().logInfo(0, "***********************************************************************");

        // init holds the lock while it closes these sockets, so a thread woken by the close waits
        // on the lock and then finds its field already null, which keeps it from running a second
        // reset.
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        // Closing the server socket makes a blocked accept throw IOException, which ends
        // AcceptThread.run.
        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }

        // State 1 has to be stored before listen, because listen starts no AcceptThread in state 2
        // or 3; when resetting from a live link in state 3, nothing would listen otherwise.
        setState(1);
        listen();
    }

    /**
     * Any int is stored as given; the code elsewhere tests only for the values 0 to 3.
     */
    public synchronized void setState(final int controlState) {
        state = controlState;
    }

    /**
     * Sends a header-only frame. The state check and the read of connectedThread happen together
     * under the lock, while the write runs outside it, so a slow socket write does not hold up
     * init, stop or connect. Outside state 3 the call is dropped without an error or a message.
     */
    public void sendMessage(int command1, int command2) {
        Logger.getInstance().logInfo(0, "***********************************************************************");
        Logger.getInstance().logInfo(0, "AudioController : SendMessage(2)");
        Logger.getInstance().logInfo(0, "***********************************************************************");

        ConnectedThread r;
        synchronized (this) {
            if (state != 3) {
                return;
            }
            r = connectedThread;
        }
        // If the link is torn down between the lock and the write, the write hits a closed stream
        // and ConnectedThread logs the IOException rather than throwing it.
        if (r != null) {
            r.sendMessage(command1, command2);
        }
    }

    /**
     * Same checks as the two-argument form; value travels as a one-byte payload, so only its low
     * eight bits reach the wire.
     */
    public void sendMessage(int command1, int command2, int value) {
        Logger.getInstance().logInfo(0, "***********************************************************************");
        Logger.getInstance().logInfo(0, "AudioController : SendMessage(3)");
        Logger.getInstance().logInfo(0, "***********************************************************************");

        ConnectedThread r;
        synchronized (this) {
            if (state != 3) {
                return;
            }
            r = connectedThread;
        }
        if (r != null) {
            r.sendMessage(command1, command2, value);
        }
    }

    /**
     * Same checks again; buf must hold at least length bytes, because ConnectedThread copies
     * exactly that many from it.
     */
    public void sendMessage(int command1, int command2, int length, final byte[] buf) {
        Logger.getInstance().logInfo(0, "***********************************************************************");
        Logger.getInstance().logInfo(0, "AudioController : SendMessage(4)");
        Logger.getInstance().logInfo(0, "***********************************************************************");

        ConnectedThread r;
        synchronized (this) {
            if (state != 3) {
                return;
            }
            r = connectedThread;
        }
        if (r != null) {
            r.sendMessage(command1, command2, length, buf);
        }
    }

    /**
     * connect also sets this, so getDevice returns whichever value was stored last.
     */
    public synchronized void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    /**
     * Waits for incoming RFCOMM connections on an "SPP" service record and hands an accepted
     * socket to connected. If the server socket cannot be opened, serverSocket stays null and run
     * ends on its first pass.
     */
    private class AcceptThread extends Thread {
        private BluetoothServerSocket serverSocket;

        public AcceptThread() {
            Logger.getInstance().logInfo(0, "***********************************************************************");
            Logger.getInstance().logInfo(0, "AudioController : AcceptThread()");
            Logger.getInstance().logInfo(0, "***********************************************************************");

            BluetoothServerSocket tmp = null;

            try {
                // A null adapter surfaces as the NullPointerException caught below, leaving
                // serverSocket null.
                Logger.getInstance().logInfo(0, "madapter : " + service.getBluetoothAdapter());
                tmp = service.getBluetoothAdapter().listenUsingRfcommWithServiceRecord("SPP", BluetoothConstants.sppUuid);
            } catch (IOException e) {
                Logger.getInstance().logWithThrowable(1, "listen() failed", e);
            } catch (NullPointerException e) {
                Logger.getInstance().logWithThrowable(1, "btcontroller service is null", e);
            }
            serverSocket = tmp;
        }

        @Override
        public void run() {
            Logger.getInstance().logInfo(0, "***********************************************************************");
            Logger.getInstance().logInfo(0, "AudioController : AcceptThread() => run()");
            Logger.getInstance().logInfo(0, "***********************************************************************");

            // socket is never reset to null, so accept runs at most once per thread and later
            // passes skip it.
            BluetoothSocket socket = null;
            // Keep listening on the server socket while not connecting or connected
            while (true) {
                // The loop ends once a connection is pending or open. After connected sets state
                // 3, the next pass exits here.
                synchronized (SppConnection.this) {
                    if (state == 2 || state == 3) {
                        // Already connecting or connected; stop listening.
                        break;
                    }
                }
                // Listen to the server socket
                try {
                    if (serverSocket != null) {
                        if (socket == null) {
                            // accept blocks until a peer connects or cancel closes the server
                            // socket; the close throws IOException, which breaks the loop.
                            socket = serverSocket.accept();
                        }
                    } else {
                        Logger.getInstance().logInfo(1, "socket is null");
                        break;
                    }
                } catch (IOException e) {
                    Logger.getInstance().logWithThrowable(1, "accept() failed", e);
                    break;
                }

                // If a connection was accepted
                if (socket != null) {
                    synchronized (SppConnection.this) {
                        // Case 2 is a peer connecting in while an outgoing attempt is pending:
                        // connected then cancels the ConnectThread and keeps the incoming socket.
                        // The lock is held across connected, which is synchronized on the same
                        // monitor.
                        switch (state) {
                            case 1:
                            case 2:
                                connected(socket, socket.getRemoteDevice());
                                break;
                            case 0:
                            case 3:
                                // Either not ready or already connected. Terminate new socket.
                                try {
                                    socket.close();
                                } catch (IOException e) {
                                    Logger.getInstance().logWithThrowable(1, "Could not close unwanted socket", e);
                                }
                                break;
                        }
                    }
                }
            }
        }

        /**
         * Called from init and stop under the lock; serverSocket is set to null, so a second
         * cancel does nothing.
         */
        public void cancel() {
            Logger.getInstance().logInfo(0, "***********************************************************************");
            Logger.getInstance().logInfo(0, "AudioController : AcceptThread() => cancel()");
            Logger.getInstance().logInfo(0, "***********************************************************************");

            try {
                if (serverSocket != null) {
                    serverSocket.close();
                    serverSocket = null;
                }
            } catch (IOException e) {
                Logger.getInstance().logWithThrowable(1, "close() of server failed", e);
            }
        }
    }

    /**
     * Hands an open socket to a fresh ConnectedThread and reports it, whether the socket came from
     * AcceptThread (incoming) or from ConnectThread (outgoing). The AcceptThread is not cancelled
     * here; it leaves its loop once it sees state 3.
     */
    public synchronized void connected(final BluetoothSocket socket, final BluetoothDevice device) {
        Logger.getInstance().logInfo(0, "***********************************************************************");
        Logger.getInstance().logInfo(0, "AudioController : connected()  ");
        Logger.getInstance().logInfo(0, "***********************************************************************");

        // Cancel the thread that completed the connection
        if (connectThread != null) {
            // On the outgoing path ConnectThread has already cleared this field, so within this
            // class this branch runs when an incoming socket replaces a pending attempt, and it
            // waits out the one-second sleep in cancel.
            connectThread.cancel();
            connectThread = null;
        }

        // Cancel any thread currently running a connection
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        // Start the thread to manage the connection and perform transmissions
        connectedThread = new ConnectedThread(socket);
        // The thread starts before state 3 is stored, but sendMessage cannot read either value
        // until this method releases the lock, so callers never see state 3 without the new thread
        // in place.
        connectedThread.start();

        // Send the name and address of the connected device to the handler
        Message msg = handler.obtainMessage(50);

        Bundle b = new Bundle();
        // Message 50 takes the name and address from the device object, not from the fields stored
        // by connect, so it also describes incoming links.
        b.putString("connect_device_name", device.getName());
        b.putString("connect_device_addr", device.getAddress());
        msg.setData(b);
        handler.sendMessage(msg);

        setState(3);
    }

    public synchronized void setDeviceName(String name) {
        deviceName = name;
    }

    /**
     * Starts one outgoing attempt. The result arrives later as message 50 through connected, or as
     * message 52 from connectionFailed.
     */
    public synchronized void connect(String name, String address) {
        Logger.getInstance().logInfo(0, "***********************************************************************");
        Logger.getInstance().logInfo(0, "AudioController : connect()");
        Logger.getInstance().logInfo(1, "mState : " + state);
        Logger.getInstance().logInfo(1, "mConnectThread : " + connectThread);
        Logger.getInstance().logInfo(1, "mConnectedThread : " + connectedThread);
        Logger.getInstance().logInfo(0, "***********************************************************************");

        // The device, name and address are recorded even when the state check below rejects the
        // request. A later connectionFailed reports these last values.
        setDevice(service.getBluetoothAdapter().getRemoteDevice(address));
        setDeviceName(name);
        setDeviceAddress(address);

        // A new outgoing connection starts only from state 1, which init sets. If stop has set
        // state 0, or a connection is already pending or open, the call does nothing more.
        if (state != 1) {
            return;
        }

        // The timeout lives in the service; this class only starts it, passing the device that was
        // just resolved.
        service.startSppConnectTimeout(device);

        // Start the thread to connect with the given device
        connectThread = new ConnectThread(device);
        connectThread.start();

        // State 2 makes AcceptThread stop its loop on its next check, and it makes listen start
        // no new listener while the outgoing attempt runs.
        setState(2);
        // Message 75 follows the switch to state 2, and because connect holds the lock, a receiver
        // calling getState afterwards reads 2 or a later value.
        Message msg = handler.obtainMessage(75);
        handler.sendMessage(msg);
    }

    /**
     * init is the only caller in this class, and it has already cancelled and cleared acceptThread
     * and stored state 1, so the check passes there.
     */
    public synchronized void listen() {
        // Start the thread to listen on a BluetoothServerSocket
        if (state != 2 && state != 3) {
            acceptThread = new AcceptThread();
            acceptThread.start();
        }
    }

    public synchronized void setDeviceAddress(String address) {
        deviceAddress = address;
    }

    /**
     * This makes one outgoing connection attempt to the given device. On success it hands the
     * socket to connected, and on any failure it reports it and resets through init.
     */
    private class ConnectThread extends Thread {
        /**
         * device identifies the target in failure reports; socket stays null when the constructor
         * could not create it.
         */
        private final BluetoothDevice device;
        private BluetoothSocket socket;

        public ConnectThread(final BluetoothDevice device) {
            Logger.getInstance().logInfo(0, "***********************************************************************");
            Logger.getInstance().logInfo(0, "AudioController : ConnectThread() 연결 시도!!");
            Logger.getInstance().logInfo(0, "***********************************************************************");
            Logger.getInstance().logInfo(0, "device=" + device);
            this.device = device;
            try {
                Logger.getInstance().logInfo(0, "AudioController : ConnectThread() => SPP_CONNECT_TYPE_REFERENCE_TYPE");

                // The insecure variant opens an RFCOMM channel without requiring an authenticated
                // link key, and finds the channel by an SDP lookup of the service UUID.
                socket = device.createInsecureRfcommSocketToServiceRecord(BluetoothConstants.sppUuid);

            } catch (IOException e) {
                // When this fails, socket stays null and run reports failure code 1 without trying
                // to connect.
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            Logger.getInstance().logInfo(0, "***********************************************************************");
            Logger.getInstance().logInfo(0, "AudioController : ConnectThread() => run()");
            Logger.getInstance().logInfo(0, "***********************************************************************");

            // Cancel any ongoing discovery before connecting
            if (service.getBluetoothAdapter().isDiscovering()) {
                // An ongoing inquiry shares the radio and slows the connect attempt, so it is
                // stopped first.
                service.getBluetoothAdapter().cancelDiscovery();
            }

            try {
                if (socket != null) {
                    try {
                        // connect blocks until the link is up or fails; when cancel closes the
                        // socket from another thread, connect throws IOException and control goes
                        // to the outer catch.
                        socket.connect();
                        Logger.getInstance().logInfo(0, "AudioController : ConnectThread() => run() =>  mmSocket connect()");
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        // Failure code 1 is reported when the socket could not be created or
                        // connect threw NullPointerException. Code 0 is used for an IOException
                        // from connect. init then restarts listening in state 1.
                        connectionFailed(1, device);
                        try {
                            if (socket != null) {
                                socket.close();
                            }
                        } catch (IOException e2) {
                        }
                        init();
                        return;
                    }
                } else {
                    connectionFailed(1, device);
                    init();

                    return;
                }
            } catch (IOException connectException) {
                // Unable to connect; close the socket and get out
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                connectException.printStackTrace(pw);
                // The stack trace is turned into a string so that it goes through Logger.
                String sStackTrace = sw.toString(); // stack trace as a string
                Logger.getInstance().logInfo(0, "StackTraceExampleActivity : " + sStackTrace);

                // A thread that was cancelled or replaced does not report or reset anything.
                synchronized (SppConnection.this) {
                    if (connectThread != this) {
                        return;
                    }
                }

                // The failure is reported before init runs. The message therefore carries the
                // name and address recorded by the last connect.
                connectionFailed(0, device);

                try {
                    if (socket != null) {
                        socket.close();
                    } else {
                        Logger.getInstance().logInfo(0, "ConnectThread mmSocket is null");
                    }
                } catch (IOException e2) {
                    Logger.getInstance().logInfo(0, "unable to close() socket during connection failure : " + e2);
                }

                // connectThread still refers to this thread here, so init cancels it too: the
                // socket is closed again and this thread sleeps one second while holding the lock,
                // before listening restarts.
                init();

                return;
            }

            // Reset the ConnectThread because we're done
            synchronized (SppConnection.this) {
                // The field is cleared first so that connected, which cancels any ConnectThread it
                // finds, does not close the socket it is about to hand to ConnectedThread.
                connectThread = null;
            }

            // connected is synchronized, so the hand-over to ConnectedThread and the switch to
            // state 3 happen as one step with respect to the other state changes.
            connected(socket, device);
        }

        /**
         * Closing the socket makes a blocking connect in run throw IOException.
         */
        public void cancel() {
            Logger.getInstance().logInfo(0, "***********************************************************************");
            Logger.getInstance().logInfo(0, "AudioController : ConnectThread() => cancel()");
            Logger.getInstance().logInfo(0, "***********************************************************************");

            // The connect and connected threads sleep for one second after closing. init, stop and
            // connected cancel them while holding the SppConnection lock, so those callers and
            // every other synchronized method wait that long for each thread cancelled.
            try {
                if (socket != null) {
                    socket.close();
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                } else {
                    Logger.getInstance().logInfo(0, "ConnectThread mmSocket is null, method<cancel>");
                }
            } catch (IOException e) {
                Logger.getInstance().logInfo(0, "close() of connect socket failed : " + e);
            }
        }
    }

    /**
     * Owns the open socket. run reads incoming bytes until the socket fails, while the sendMessage
     * and sendFirmware methods write on the caller's thread, not on this one.
     */
    public class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;

        public ConnectedThread(final BluetoothSocket socket) {
            Logger.getInstance().logInfo(0, "***********************************************************************");
            Logger.getInstance().logInfo(0, "AudioController : ConnectedThread() !!!");
            Logger.getInstance().logInfo(0, "***********************************************************************");

            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            // The streams are fetched once here; if that throws, both stay null.
            this.socket = socket;

            // Get the BluetoothSocket input and output streams
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Logger.getInstance().logInfo(0, "IOException : " + e);
            }

            inputStream = tmpIn;
            outputStream = tmpOut;
        }

        @Override
        public void run() {
            // The 1024-byte buffer is reused for every read, so the bytes passed to writeBuffer
            // are overwritten by the next read; bytes tells how many at the front are valid.
            byte[] buffer = new byte[1024];
            int bytes;
            Logger.getInstance().logInfo(0, "***********************************************************************");
            Logger.getInstance().logInfo(0, "AudioController : ConnectedThread() => run()");

            // Keep listening to the InputStream while connected
            while ( true ) {
                try {
                    bytes = inputStream.read( buffer );
                    Logger.getInstance().logInfo(1, "AudioController : ConnectedThread() => run() => bytes : " + bytes);
                    Logger.getInstance().logInfo(1, "AudioController : ConnectedThread() => run() => Input Data: " + "");
                    Logger.getInstance().logInfo(0, "***********************************************************************");
                    // Incoming data is passed on raw; no frame parsing happens on the receive side
                    // in this class.
                    service.getDeviceManager().writeBuffer( bytes, buffer );
                } catch (IOException e) {
                    // An IOException from read, such as the socket being closed by cancel or by
                    // the peer, ends this thread. If this thread is still the current one,
                    // connectionLost then resets everything and restarts listening. A thread
                    // ended by init or stop only reports the loss; one replaced by a new link
                    // reports nothing.
                    synchronized (SppConnection.this) {
                        if (connectedThread != this) {
                            if (connectedThread == null) {
                                handler.sendMessage(handler.obtainMessage(51));
                            }
                            break;
                        }
                    }
                    connectionLost();
                    break;
                }
            }
        }

        // Frame: 'A' 'T' command1 command2 length [data] checksum
        /**
         * Write a command without payload to the connected OutStream.
         */
        public void sendMessage(int command1, int command2) {

            // A command2 of 2 turns off all logging for this frame; any other value logs a banner
            // and the hex dump below.
            if (command2 == 2) {
                if (command2 == 2) {
                    Logger.getInstance();
                }
            } else {
                Logger.getInstance().logInfo(0, "***********************************************************************");
                Logger.getInstance().logInfo(0, "AudioController : ConnectedThread() => SendMessage(2)");
            }

            // Example: command1 0x10 and command2 0x05 give the six bytes 41 54 10 05 00 00, where
            // the zero length and zero checksum sum to zero.
            byte[] buffer_send = new byte[6];

            buffer_send[0] = 'A';
            buffer_send[1] = 'T';
            // The cast keeps only the low eight bits, so 0x110 goes out as 0x10.
            buffer_send[2] = (byte) command1;
            buffer_send[3] = (byte) command2;
            buffer_send[4] = 0x00;
            // Checksum of an empty payload
            buffer_send[5] = 0x00;

            if (command2 == 2) {
                if (command2 == 2) {
                    Logger.getInstance();
                }
            } else {
                Logger.getInstance().logInfo(0, "**************************************Sending Data***************************************");
                String buffer = "";

                // The dump lists bytes 0 to 4; the checksum byte is not shown.
                buffer += Integer.toHexString(buffer_send[0] & 0xff);
                buffer += " ";
                buffer += Integer.toHexString(buffer_send[1] & 0xff);
                buffer += " ";
                buffer += Integer.toHexString(buffer_send[2] & 0xff);
                buffer += " ";
                buffer += Integer.toHexString(buffer_send[3] & 0xff);
                buffer += " ";
                buffer += Integer.toHexString(buffer_send[4] & 0xff);
                buffer += " ";

                Logger.getInstance().logInfo(1, "AudioController : ConnectedThread() => SendMessage(2) => buffer : " + buffer);
                Logger.getInstance().logInfo(0, "*****************************************************************************************");
            }

            try {
                // A write failure is logged and swallowed. The caller gets no error, and the state
                // stays 3 unless the read loop fails as well.
                outputStream.write(buffer_send);
            } catch (IOException e) {
                Logger.getInstance().logWithThrowable(1, "Exception during write", e);
            }

            if (command2 == 2) {
                if (command2 == 2) {
                    Logger.getInstance();
                }
            } else {
                Logger.getInstance().logInfo(0, "***********************************************************************");
            }
        }

        public void sendMessage(int command1, int command2, int value) {
            Logger.getInstance().logInfo(0, "***********************************************************************");
            Logger.getInstance().logInfo(0, "AudioController : ConnectedThread() => SendMessage(3)");

            // Seven bytes: the four header bytes, length 1, the value byte and a checksum.
            byte[] buffer_send = new byte[7];

            buffer_send[0] = 'A';
            buffer_send[1] = 'T';
            buffer_send[2] = (byte) command1;
            buffer_send[3] = (byte) command2;
            buffer_send[4] = 0x01;
            buffer_send[5] = (byte) value;
            // Checksum over length and payload
            buffer_send[6] = (byte) (~(byte) (value + 1) + 1);

            Logger.getInstance().logInfo(0, "**************************************Sending Data***************************************");
            String buffer = "";

            // Bytes 0 to 5 are dumped; the checksum is left out.
            buffer += Integer.toHexString(buffer_send[0] & 0xff);
            buffer += " ";
            buffer += Integer.toHexString(buffer_send[1] & 0xff);
            buffer += " ";
            buffer += Integer.toHexString(buffer_send[2] & 0xff);
            buffer += " ";
            buffer += Integer.toHexString(buffer_send[3] & 0xff);
            buffer += " ";
            buffer += Integer.toHexString(buffer_send[4] & 0xff);
            buffer += " ";
            buffer += Integer.toHexString(buffer_send[5] & 0xff);
            buffer += " ";

            Logger.getInstance().logInfo(1, "AudioController : ConnectedThread() => SendMessage(3) => buffer : " + buffer);
            Logger.getInstance().logInfo(0, "*****************************************************************************************");

            try {
                outputStream.write(buffer_send);
            } catch (IOException e) {
                Logger.getInstance().logWithThrowable(1, "Exception during write", e);
            }

            Logger.getInstance().logInfo(0, "***********************************************************************");
        }

        /**
         * General form of the frame; with length 1 and buf {v} it gives the same bytes as the
         * three-argument form with value v.
         */
        public void sendMessage(int command1, int command2, int length, final byte[] buf) {
            Logger.getInstance().logInfo(0, "***********************************************************************");
            Logger.getInstance().logInfo(0, "AudioController : ConnectedThread() => SendMessage(4)");

            // buf must have at least length elements, or the copy loop throws
            // ArrayIndexOutOfBoundsException before anything is written. The header keeps length
            // in one byte, so it holds lengths up to 255.
            byte[] buffer_send = new byte[6 + length];

            byte check_sum = 0x00;
            // check_sum is a byte, so each += wraps modulo 256; it starts from the length byte,
            // which counts toward the checked sum.
            check_sum += (byte) length;
            buffer_send[0] = 'A';
            buffer_send[1] = 'T';
            buffer_send[2] = (byte) command1;
            buffer_send[3] = (byte) command2;
            buffer_send[4] = (byte) length;

            for (int i = 0; i < length; i++) {
                buffer_send[i + 5] = buf[i];
                check_sum += buf[i];
            }

            // ~x + 1 negates the running sum. For length 2 and payload 0x10 0x20 the sum is 0x32,
            // the checksum 0xCE, and 0x02 + 0x10 + 0x20 + 0xCE is 0x100.
            buffer_send[5 + length] = (byte) (~check_sum + 1);

            Logger.getInstance().logInfo(0, "**************************************Sending Data***************************************");
            String buffer = "";

            buffer += Integer.toHexString(buffer_send[0] & 0xff);
            buffer += " ";
            buffer += Integer.toHexString(buffer_send[1] & 0xff);
            buffer += " ";
            buffer += Integer.toHexString(buffer_send[2] & 0xff);
            buffer += " ";
            buffer += Integer.toHexString(buffer_send[3] & 0xff);
            buffer += " ";
            buffer += Integer.toHexString(buffer_send[4] & 0xff);
            buffer += " ";

            for (int i = 0; i < length; i++) {
                buffer += Integer.toHexString(buffer_send[i + 5] & 0xff);
                buffer += " ";
            }

            buffer += buffer_send[5 + length];
            buffer += " ";

            Logger.getInstance().logInfo(1, "AudioController : ConnectedThread() => SendMessage(4) => buffer : " + buffer);
            Logger.getInstance().logInfo(0, "*****************************************************************************************");

            try {
                outputStream.write(buffer_send);
            } catch (IOException e) {
                Logger.getInstance().logWithThrowable(1, "Exception during write", e);
            }

            Logger.getInstance().logInfo(0, "***********************************************************************");
        }

        /**
         * Writes size bytes of buffer as they are: no 'A' 'T' header, length or checksum is added.
         * A size larger than the array makes write throw IndexOutOfBoundsException, which the
         * IOException catch does not handle, so it reaches the caller.
         */
        public void sendFirmware(final byte[] buffer, int size) {
            Logger.getInstance().logInfo(0, "***********************************************************************");
            Logger.getInstance().logInfo(0, "AudioController : ConnectedThread() => sendFirmwareBySpp()");
            Logger.getInstance().logInfo(0, "***********************************************************************");

            try {
                outputStream.write(buffer, 0, size);
            } catch (IOException e) {
                Logger.getInstance().logWithThrowable(1, "Exception during write", e);
            }
        }

        /**
         * init, stop and connected call this under the SppConnection lock; closing the socket
         * makes the blocked read in run throw, which ends its loop.
         */
        public void cancel() {
            Logger.getInstance().logInfo(0, "***********************************************************************");
            Logger.getInstance().logInfo(0, "AudioController : ConnectedThread() => cancel()");
            Logger.getInstance().logInfo(0, "***********************************************************************");

            try {
                socket.close();
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
            } catch (IOException e) {
                Logger.getInstance().logWithThrowable(1, "IOException ", e);
            }
        }
    }

    /**
     * State 0 is final until init runs again. AcceptThread closes any socket it accepts in this
     * state, and connect does nothing.
     */
    public synchronized void stop() {
        Logger.getInstance().logInfo(0, "***********************************************************************");
        Logger.getInstance().logInfo(0, "AudioController : stop()");
        Logger.getInstance().logInfo(0, "***********************************************************************");

        // Cancels in the same order as init, but no listener is restarted, so incoming connections
        // are not accepted until init runs.
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }

        // State 0 also makes sendMessage and sendFirmware drop their data, since both need state
        // 3.
        setState(0);
    }

    /**
     * Synchronized, so the caller reads the value another thread stored last through setState.
     */
    public synchronized int getState() {
        return state;
    }

    public synchronized BluetoothDevice getDevice() {
        return device;
    }

    public void sendFirmware(byte[] buf, int size) {
        // byte buf[] 와 int size 를 연결된 블루투스로 보여줘야 한다.
        // mConnectedThread 사용하여 데이터를 보낸다.

        Logger.getInstance().logInfo(0, "***********************************************************************");
        Logger.getInstance().logInfo(0, "AudioController : sendFirmwareBySpp()");
        Logger.getInstance().logInfo(0, "***********************************************************************");

        // The lock covers only the state check and the reference copy; the firmware write runs
        // without it, the same pattern as sendMessage.
        ConnectedThread r;
        synchronized (this)
        {
            // mState 가 3 이 아니면 예외적으로 전달 중단.
            if (state != 3)
            return;
            r = connectedThread;
        }

        if (r != null)
        {
            // mConnectedThread 를 사용하여 데이터를 보낸다.
            r.sendFirmware(buf, size);
        }

    }

}
