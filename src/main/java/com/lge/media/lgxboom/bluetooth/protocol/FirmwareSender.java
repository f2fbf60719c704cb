/*
 * Streams a firmware file to the connected device over SPP, one chunk at a time, and reports
 * progress to a Handler. run reads up to chunkSize bytes and sends them. It then sets waitingState
 * to 1 and waits until another thread calls setWaitingState with another value to show the chunk
 * was taken. cancel clears running to stop the transfer. After each chunk it posts message 200
 * with the running byte total as arg1. It posts 203 when the transfer fails or stops early. The
 * service, its connected device and its firmware info must be present before and during the loop.
 */
package com.lge.media.lgxboom.bluetooth.protocol;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FirmwareSender extends Thread  {
	private String filePath;
	private volatile boolean running;
	private volatile int waitingState;
	private int chunkSize;
	private Handler handler;

	public FirmwareSender(String path, Handler handler) {
		this.filePath = path;
		this.running = true;
		this.waitingState = 0;
		this.chunkSize = 240;
		this.handler = handler;
	}
	
	/**
	 * Does nothing without a handler; the Bundle is attached only when one is given.
	 */
	private void postMessage(int message,  int param1 , int param2, Bundle data) 
	{
		if(handler != null)
		{
			Message msg = handler.obtainMessage(message, param1, param2);
			if(data != null)
				msg.setData(data);
			
			handler.sendMessage(msg);
		}
	}

	/**
	 * Resetting waitingState lets the wait loop in run exit at its next check and report the early
	 * stop.
	 */
	public void cancel() {
		running = false;
		waitingState = 0;
	}

	public void setWaitingState(int state) {
		waitingState = state;
	}

	public void setChunkSize(int count) {
		chunkSize = count;
	}

	public void run() {
		BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
		if (service != null && service.getConnectedDevice() != null && service.getFirmwareInfo() != null) {
			File file = new File(this.filePath);
			if (file.exists()) {
				FileInputStream fileInputStream = null;
				int sentSize = 0;
				try {

					fileInputStream = new FileInputStream(file);
					sendLoop:
					while (running) {
						if (service != null && service.getConnectedDevice() != null && service.getFirmwareInfo() != null) {
							// wait until the device has taken the previous chunk
							while (waitingState == 1) {
								// Firmware kind 4 is polled every 5 ms; other kinds every 100 ms.
								if(service.getConnectedDevice() != null && 
										service.getFirmwareInfo().getKind() == 4) {
									Thread.sleep(5); 
								} else {
									Thread.sleep(100); 
								}
								
								
								if(!running )
								{
									// stopped before the whole file was sent
									if(sentSize < file.length())
									{
										postMessage(203, 0,0, null);
										break sendLoop; 
									}
								}
							}

							if (!running) {
								// stopped before the whole file was sent
								if (sentSize < file.length())
									postMessage(203, 0,0, null);
								break sendLoop;
							}

							// fall back to the default chunk size when out of range
							if (this.chunkSize <= 0 || this.chunkSize > 2048)
								this.chunkSize = 240;

							byte[] rawData = new byte[this.chunkSize];
							int length = fileInputStream.read(rawData);
							if (length > 0) {
								service.sendSppBytes(rawData, length);
								sentSize += length;

								// State 2 is left as it is, so the next chunk goes out without
								// waiting.
								if (waitingState != 2) {
									waitingState = 1;
									Logger.getInstance().logInfo(2, "SendFirmwareBySppThread, waitingState : Waiting");
								}
								
								postMessage(200, sentSize,0, null);
							} else {
								// At end of file the loop stops at its next test, and no 203 is
								// posted.
								this.running = false;
							}
						}else
							break; 
					}// while

				}catch (FileNotFoundException e) {
					Logger.getInstance().logInfo(1, e.getMessage());
					postMessage(203, 0,0, null);
				}
				catch (IOException e) {
					Logger.getInstance().logInfo(1, e.getMessage());
					postMessage(203, 0,0, null);
				}
				catch (InterruptedException e) {
					Logger.getInstance().logInfo(1, e.getMessage());
					postMessage(203, 0,0, null);
				} finally {
					if (fileInputStream != null) {
						try {
							fileInputStream.close();
						}
						catch (IOException e) {
							Logger.getInstance().logInfo(1, e.getMessage());
						}
					}
				}
			} 
			else 
			{
				Logger.getInstance().logInfo(1, "CDN download file not found..");
				postMessage(203, 0,0, null);
			}
		}

	}
}
