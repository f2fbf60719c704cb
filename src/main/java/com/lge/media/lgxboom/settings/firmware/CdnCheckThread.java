/*
 * Checks each firmware item of the connected device against a firmware server and records which
 * ones have an update available. The constructor captures the Bluetooth service and the item
 * count, and run() then loops over the items one at a time. For each item it POSTs a
 * Base64-encoded XML request and decodes the Base64 XML reply. It pulls the download fields out of
 * the reply and marks the item checked or unchecked, adding a new AlarmItem to the device's
 * selected list when an update is offered. After the loop it sets or clears the device state and
 * posts message 67 to the output handler.
 */
package com.lge.media.lgxboom.settings.firmware;

import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.util.Base64;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.log.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class CdnCheckThread extends Thread {

	/**
	 * Volatile because setRunning is called from another thread; it is read only at the top of
	 * each iteration, so a request already in progress still completes.
	 */
	volatile boolean running = false;
	/**
	 * Captured once in the constructor, so the loop bound stays fixed even if the device's item
	 * list changes later; it stays 0 when no device is connected, and then run() skips straight to
	 * the post-loop step.
	 */
	int deviceCount = 0;
	BTControllerService service = null;

	public CdnCheckThread(Context context) {
		service = LgxBoomBaseActivity.getBluetoothService();
		running = true;

		if (service != null && service.getConnectedDevice() != null) {
			deviceCount = service.getConnectedDevice().getAlarmItemCount();
		}
	}

	public void setRunning(boolean runningVal) {
		running = runningVal;
	}

	public void run() {
		// Any of the three checks below ends the whole loop rather than skipping one item, so
		// later items go unchecked.
		for (int deviceIndex = 0; deviceIndex < deviceCount; deviceIndex++) {

			if (!running) {
				break;
			}

			if (service == null || service.getConnectedDevice() == null) {
				break;
			}

			if (service.getConnectedDevice() != null && service.getConnectedDevice().getAlarmItem(deviceIndex) == null) {
				break;
			}

			HttpURLConnection conn = null;
			OutputStreamWriter wr = null;


			try {
				// The server base URL comes from shared preferences, falling back to a built-in
				// default, and the servlet path is appended for every item.
				URL url = new URL(service.getSharedPreferences("shared_prefs", 0).getString("firmware_check_server", "http://firmware-check.example") + "/servlet/CdnCheckBEInfoCmd.cbec");
				conn = (HttpURLConnection) url.openConnection();
				conn.setDefaultUseCaches(false);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");
				conn.setReadTimeout(1000 * 30);
				// Below Jelly Bean the server is asked for an uncompressed body.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					conn.setRequestProperty("Accept-Encoding", "identity");
				}

				StringBuffer stringBuffer = new StringBuffer();

				stringBuffer.append("<REQUEST>");
				stringBuffer.append("<PRODUCT_ID>");
				stringBuffer.append(service.getConnectedDevice().getAlarmItem(deviceIndex).productId);
				stringBuffer.append("</PRODUCT_ID>");
				stringBuffer.append("<MODEL_NM>");
				stringBuffer.append(service.getConnectedDevice().getAlarmItem(deviceIndex).modelName);
				stringBuffer.append("</MODEL_NM>");
				stringBuffer.append("<FW_TYPE>");
				stringBuffer.append(service.getConnectedDevice().getAlarmItem(deviceIndex).fwType);
				stringBuffer.append("</FW_TYPE>");
				stringBuffer.append("<IMAGE_VER>");
				stringBuffer.append(service.getConnectedDevice().getAlarmItem(deviceIndex).imageVersion);
				stringBuffer.append("</IMAGE_VER>");
				stringBuffer.append("<IMAGE_REV>");
				stringBuffer.append("A");
				stringBuffer.append("</IMAGE_REV>");
				stringBuffer.append("<KERNEL_VER>");
				stringBuffer.append("");
				stringBuffer.append("</KERNEL_VER>");
				stringBuffer.append("<ROOTFS_VER>");
				stringBuffer.append("");
				stringBuffer.append("</ROOTFS_VER>");

				stringBuffer.append("<DEVICE_ID>");
				stringBuffer.append(service.getConnectedDevice().getAlarmItem(deviceIndex).deviceId);
				stringBuffer.append("</DEVICE_ID>");

				stringBuffer.append("<IGNORE_DISABLE>");
				// This one flag comes from the device rather than the item, so every request in a
				// run sends the same Y/N value.
				stringBuffer.append(service.getConnectedDevice().isAlarmFlag()?"Y":"N");
				stringBuffer.append("</IGNORE_DISABLE>");

				stringBuffer.append("<COUNTRY_CODE>");
				stringBuffer.append(service.getConnectedDevice().getAlarmItem(deviceIndex).countryCode);
				stringBuffer.append("</COUNTRY_CODE>");
				stringBuffer.append("</REQUEST>");

				Logger.getInstance().logInfo(0, "REQUEST_----------------------");
				Logger.getInstance().logInfo(0, "stringbuffer : " + stringBuffer.toString());

				wr = new OutputStreamWriter(conn.getOutputStream());
				PrintWriter pw = new PrintWriter(wr);
				byte[] bytSendData = stringBuffer.toString().getBytes();
				// Flag 0 is Base64.DEFAULT, so the encoded request may contain line breaks.
				String strEncryptData = Base64.encodeToString(bytSendData, 0);


				pw.write(strEncryptData);
				pw.flush();

				InputStreamReader responseReader = new InputStreamReader(conn.getInputStream());
				BufferedReader reader = new BufferedReader(responseReader);

				StringBuilder receiveText = new StringBuilder();
				String line;

				// Lines are rejoined with "\n" so the full Base64 text is decoded in one call.
				while ((line = reader.readLine()) != null) {
					receiveText.append(line + "\n");
				}

				byte[] bytReceiveData = Base64.decode(receiveText.toString(), 0);
				String strReceiveData = new String(bytReceiveData, "UTF-8");

				wr.close();
				responseReader.close();


				Logger.getInstance().logInfo(0, "RESPONSE_----------------------");
				Logger.getInstance().logInfo(0, "receivedData : " + strReceiveData);



				XmlPullParserFactory factory;
				XmlPullParser parser;
				factory = XmlPullParserFactory.newInstance();
				parser = factory.newPullParser();

				parser.setInput(new ByteArrayInputStream(strReceiveData.getBytes("UTF-8")), null);

				String url_String = null;
				String name_String = null;

				String image_name = null;
				String image_size = null;
				String image_version = null;
				String reqId = null;
				String image_dir = null;


				String startTag = null;

				int parserEvent = parser.getEventType();

				// startTag keeps the most recently opened tag and is not cleared on END_TAG. Each
				// TEXT event therefore overwrites the variable for the last opened tag, and a
				// repeated tag keeps its last value.
				while (parserEvent != XmlPullParser.END_DOCUMENT) {
					switch (parserEvent) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							startTag = parser.getName();
							break;
						case XmlPullParser.TEXT:
							if (startTag != null) {
								if (startTag.equals("CDN_URL")) {
									url_String = parser.getText();
								} else if (startTag.equals("RESULT_CD")) {
									name_String = parser.getText();
								} else if (startTag.equals("IMAGE_NAME")) {
									image_name = parser.getText();

								} else if (startTag.equals("IMAGE_VER")) {
									image_version = parser.getText();
								} else if (startTag.equals("IMAGE_SIZE")) {
									image_size = parser.getText();
								} else if (startTag.equals("REQ_ID")) {
									reqId = parser.getText();
								} else if (startTag.equals("IMAGE_DIR")){
									image_dir = parser.getText();

								}
							}
							break;
						case XmlPullParser.END_TAG:
							break;
					}
					parserEvent = parser.next();
				}



				// With the device flag set, the reply version is cut to 7 characters for delay 1
				// or 8 for delay 0, and any other delay leaves it whole; a version shorter than
				// the cut throws and takes the exception path below.
				if(image_version!=null && service.getConnectedDevice() != null && service.getConnectedDevice().isAlarmFlag()){
					if(service.getConnectedDevice().getAlarmDelay()==1){
						image_version=image_version.substring(0, 7);
					}else if (service.getConnectedDevice().getAlarmDelay()==0){
						image_version=image_version.substring(0, 8);
					}
				}



				// An update counts only when RESULT_CD is exactly "900" and a CDN_URL was
				// returned; the new AlarmItem copies the current item plus the reply's URL,
				// trimmed version, size, name, request id and directory.
				if (name_String != null && name_String.equals("900") ){

					if(url_String!=null){
							service.getConnectedDevice().getAlarmItem(deviceIndex).checked=true;
						if(service.getConnectedDevice()!=null){
							service.getConnectedDevice().addSelectedAlarm(new AlarmItem(service.getConnectedDevice().getAlarmItem(deviceIndex), url_String, image_version,image_size,image_name,reqId,image_dir));
							service.getConnectedDevice().incrementSelectedCount();
						}
					}else{
						service.getConnectedDevice().getAlarmItem(deviceIndex).checked=false;
					}

				}else{
					service.getConnectedDevice().getAlarmItem(deviceIndex).checked=false;
				}


			} catch (java.lang.Exception e) {
				e.printStackTrace();

			// Hour value 3 is what the post-loop step reads to clear the selected list, so any
			// exception, including a parse or substring failure, discards every update found
			// earlier in this run.
			if (service.getConnectedDevice() != null) {
				service.getConnectedDevice().setAlarmHour(3);
			}
			if (conn != null) {
				conn.disconnect();
				break;
			} else {
				break;
			}
		}


		// Reached only on success: the connection is closed and the thread pauses 100 ms before
		// the next item's request.
		if(conn!=null){
			conn.disconnect();
		}
		try {
			sleep(100);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Runs even when the loop was stopped through setRunning(false); the handler is notified only
	// if a device is still connected.
	if(service!=null&&service.getConnectedDevice()!=null){
		if(service.getConnectedDevice().getAlarmHourValue()!=3){
			service.getConnectedDevice().setAlarmHour(2);
		}else{
			service.getConnectedDevice().clearSelectedAlarms();
		}



		if(BTControllerService.getOutputHandler()!=null){
			Message msg = BTControllerService.getOutputHandler().obtainMessage(67);
			BTControllerService.getOutputHandler().sendMessage(msg);

		}
	}

}
}
