/*
 * Buffers SPP messages and sends them from its own thread. Callers add QueuedMessage objects with
 * enqueue, and run polls the shared LinkedList every 20 ms and passes each message to the
 * Bluetooth service's sendSppData. The loop ends once shutdown clears the running flag, or when
 * the service or its connected device is absent at a check. Any messages still queued then are not
 * sent.
 */
package com.lge.media.lgxboom.bluetooth.protocol;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.log.Logger;

import java.util.LinkedList;
import java.util.Queue;

public class FirmwareSendQueue extends Thread {
	public static class QueuedMessage {
		int command;
		int param1;
		int param2;
		byte[] payload;
		public QueuedMessage(int command, int param1, int param2, byte[] payload) {
			this.command = command;
			this.param1 = param1;
			this.param2 = param2;
			
			// The payload is copied only when its length equals param2; otherwise the field stays
			// null.
			if (payload.length == param2)
				this.payload = payload.clone();
		}
	}
	
	private Queue<QueuedMessage> queue;
	private boolean running;
	
	public FirmwareSendQueue() 
	{
		this.queue = new LinkedList<QueuedMessage>();
		this.running = true;
	}
	
	void shutdown() {
		running = false;
	}
	
	void enqueue(QueuedMessage message) {
		// The LinkedList is not synchronized, so enqueue and the polling thread guard it
		// with the queue's lock.
		synchronized (queue) {
			queue.add(message);
		}
	}

	public void run() {
		BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
		
		while(service != null && service.getConnectedDevice() != null && running ) {
			try {
				Thread.sleep(20);
				if (!queue.isEmpty()) {
					QueuedMessage message;
					synchronized (queue) {
						message = queue.poll();
					}
					if (message != null)
						service.sendSppData(message.command, message.param1, message.param2, message.payload);
				}
			}catch(InterruptedException e) {
				Logger.getInstance().logInfo(1, e.toString());
			}
		}
	}
}
