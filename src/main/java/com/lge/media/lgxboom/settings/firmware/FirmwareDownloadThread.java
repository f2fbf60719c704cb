/*
 * Downloads the firmware images for the items the connected device has selected, one after
 * another, on a background thread. For each item it POSTs a Base64-encoded XML start log to the
 * CDN server named in shared preferences. It then streams the image into files/firmware, falls
 * back to downloadRange after a read error, and POSTs an end log with the result. Other threads
 * stop or suspend the streams through the running and paused flags, and progress reaches the
 * update dialog on the activity's UI thread. When the loop ends with a device still connected and
 * no LOW_BATTERY status, the thread calls setAlarmHour and sends message 68.
 */
package com.lge.media.lgxboom.settings.firmware;

import android.os.Build;
import android.os.Message;
import android.util.Base64;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class FirmwareDownloadThread extends Thread {

    /**
     * The thread posts progress to this activity's UI thread and finds the update dialog through
     * it. setActivity can replace it.
     */
    private LgxBoomBaseActivity activity;
    /**
     * Volatile because setRunning clears it from another thread. The item loop and both read loops
     * test it on every pass. The constructor sets it to true, so start() needs no extra call.
     */
    private volatile boolean running = false;
    /**
     * Volatile for the same reason. While it is true, each read loop closes its input stream and
     * sleeps in 100 ms steps.
     */
    private volatile boolean paused = false;
    /**
     * Counts the bytes written for all items together, including resumed ranges. Progress and the
     * final status check compare it with getSelectedTotalSize.
     */
    private int downloadedBytes = 0;
    /**
     * Index of the selected item being handled. downloadRange also reads it to find the URL and
     * file path, so it must not change while a range is retried.
     */
    private int currentIndex = 0;
    /**
     * Set from outside. When true, the end log sends an empty result, and a short download ends
     * with status 4 instead of 3.
     */
    private boolean failed = false;

    public FirmwareDownloadThread(LgxBoomBaseActivity mActivity) {
        this.activity = mActivity;
        running = true;
    }

    /**
     * Progress updates posted after this call use the new activity to reach the UI thread and the
     * dialog.
     */
    public void setActivity(LgxBoomBaseActivity activity) {
        this.activity = activity;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isPaused() {
        return this.paused;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    @Override
    public void run() {
        // Both counters restart on each run, so progress and the final size check cover only this
        // run's items.
        currentIndex = 0;
        downloadedBytes = 0;

        final BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        // With no service or no connected device, the thread returns without any status change and
        // without message 68.
        if (service == null) {
            return;
        }
        if (service.getConnectedDevice() == null) {
            return;
        }
        // The device is checked again on every pass. The loop ends when the thread is stopped, the
        // device disconnects, or every selected item is done, and it breaks out early on a
        // failure.
        while (running && (service.getConnectedDevice() != null && currentIndex < service.getConnectedDevice().getSelectedAlarmCount())) {
            HttpURLConnection connection = null;
            try {
                // Start log. The base URL comes from shared preferences, with a fallback when none
                // is stored.
                URL url = new URL(service.getSharedPreferences("shared_prefs", 0).getString("firmware_cdn_server", "http://cdn.example") + "/servlet/CdnSWDownloadStartLogCmd.swd");
                connection = (HttpURLConnection) url.openConnection();
                connection.setDefaultUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
                connection.setReadTimeout(30000);
                // On API levels below 16 the request asks for an identity-encoded (uncompressed)
                // response.
                if (Build.VERSION.SDK_INT < 16) {
                    connection.setRequestProperty("Accept-Encoding", "identity");
                }
                StringBuffer buf = new StringBuffer();
                buf.append("<REQUEST>");
                buf.append("<REQ_ID>");
                buf.append(service.getConnectedDevice().getSelectedAlarm(currentIndex).codes);
                buf.append("</REQ_ID>");
                buf.append("<PRODUCT_ID>");
                buf.append(service.getConnectedDevice().getSelectedAlarm(currentIndex).productId);
                buf.append("</PRODUCT_ID>");
                buf.append("<MODEL_NM>");
                buf.append(service.getConnectedDevice().getSelectedAlarm(currentIndex).modelName);
                buf.append("</MODEL_NM>");
                buf.append("<FW_TYPE>");
                buf.append(service.getConnectedDevice().getSelectedAlarm(currentIndex).fwType);
                buf.append("</FW_TYPE>");
                buf.append("<IMAGE_DIR>");
                buf.append(service.getConnectedDevice().getSelectedAlarm(currentIndex).imageDir);
                buf.append("</IMAGE_DIR>");
                buf.append("<IMAGE_NAME>");
                buf.append(service.getConnectedDevice().getSelectedAlarm(currentIndex).imageName);
                buf.append("</IMAGE_NAME>");
                buf.append("</REQUEST>");

                Logger.getInstance().logInfo(0, "REQUEST_----------------------");
                Logger.getInstance().logInfo(0, "stringbuffer : " + buf.toString());
                String sendDataBEfore = buf.toString();

                OutputStreamWriter outStream = new OutputStreamWriter(connection.getOutputStream());
                PrintWriter writer = new PrintWriter(outStream);
                // The XML is Base64 encoded with Base64.DEFAULT and written as the raw POST body.
                // getInputStream below sends the request.
                writer.write(Base64.encodeToString(sendDataBEfore.getBytes(), Base64.DEFAULT));

                writer.flush();

                InputStreamReader inputStreamReader = new InputStreamReader(connection.getInputStream());
                BufferedReader receiveReader = new BufferedReader(inputStreamReader);

                StringBuilder buffer = new StringBuilder();
                String line;
                // Response lines are joined again with newlines before Base64 decoding. The
                // decoded text is only logged.
                while ((line = receiveReader.readLine()) != null) {
                    buffer.append(line).append("\n");
                }
                String receivedData = buffer.toString();
                receivedData = new String(Base64.decode(receivedData, Base64.DEFAULT), "UTF-8");

                Logger.getInstance().logInfo(0, "RESPONSE_----------------------");
                Logger.getInstance().logInfo(0, "receivedData : " + receivedData);

                outStream.close();
                inputStreamReader.close();
            } catch (Exception se) {
                se.printStackTrace();
                if (service.getConnectedDevice() != null) {
                    service.getConnectedDevice().setAlarmHour(3);
                }
                if (connection != null) {
                    connection.disconnect();
                }
                break;
            }
            // After a successful start log, its connection is closed before the image request
            // opens a new one.
            connection.disconnect();

            int result = 0;
            FileOutputStream outputStream = null;
            InputStream inputStream = null;
            HttpURLConnection urlconnection = null;
            URL url;
            // downloadFileSize holds the server's Content-Length. downLodingFileSize counts this
            // item's bytes only and serves as the resume offset.
            int downloadFileSize = 0;
            boolean recoverStop = false;
            int downLodingFileSize = 0;
            byte[] readBuffer = new byte[8192];
            try {
                url = new URL(service.getConnectedDevice().getSelectedAlarm(currentIndex).downloadUrl);
                urlconnection = (HttpURLConnection) url.openConnection();
                urlconnection.setRequestMethod("GET");
                urlconnection.setRequestProperty("Connection", "Keep-Alive");
                urlconnection.setReadTimeout(30000);
                urlconnection.setDoOutput(false);
                urlconnection.connect();

                StringBuilder sb = new StringBuilder();

                sb.append(service.getContext().getFilesDir().getAbsolutePath());
                sb.append("/firmware/");
                sb.append(service.getConnectedDevice().getSelectedAlarm(currentIndex).imageName);
                // The path is stored on the item so that downloadRange can append to the same file
                // after an error.
                service.getConnectedDevice().getSelectedAlarm(currentIndex).filePath = sb.toString();

                File outputFile = new File(sb.toString());
                // Creates files/firmware if it does not exist yet. A new FileOutputStream then
                // truncates any earlier file with the same name.
                outputFile.getParentFile().mkdirs();

                outputStream = new FileOutputStream(outputFile);
                inputStream = new BufferedInputStream(urlconnection.getInputStream(), 1024 * 16);

                downloadFileSize = urlconnection.getContentLength();
                while (running) {
                    int read = inputStream.read(readBuffer);
                    // read returns -1 at the end of the stream. A zero-length read also ends this
                    // item.
                    if (read <= 0) {
                        break;
                    }
                    // If the device is lost mid-stream, run returns at once. This skips the end
                    // log and the final status message.
                    if (service.getConnectedDevice() == null) {
                        return;
                    }

                    outputStream.write(readBuffer, 0, read);
                    downloadedBytes += read;
                    downLodingFileSize += read;
                    // While paused the stream is dropped; it is reopened from the current offset afterwards
                    while (this.paused) {
                        Thread.sleep(100);
                        if (inputStream != null) {
                            inputStream.close();
                            inputStream = null;
                        }
                        // During a pause, missing firmware info or a CDN_FAILED status aborts the
                        // download. result becomes 1 and running false, which ends this item and
                        // the item loop.
                        if (service.getFirmwareInfo() == null
                                || service.getFirmwareInfo().getStatus() == UpdateState.UpdateStatus.CDN_FAILED) {
                            recoverStop = false;
                            result = 1;
                            running = false;
                            break;
                        }
                        // Otherwise a reconnect is scheduled for when the pause ends, because the
                        // stream has been closed.
                        recoverStop = true;
                    }

                    if (recoverStop) {
                        recoverStop = false;
                        // The resume request asks for the rest of the file from this item's byte
                        // count. For example, a Content-Length of 1000 with 300 bytes written
                        // gives bytes=300-999.
                        urlconnection = (HttpURLConnection) url.openConnection();
                        urlconnection.setRequestMethod("GET");
                        urlconnection.setRequestProperty("Range", "bytes=" + downLodingFileSize + "-" + (downloadFileSize - 1));

                        urlconnection.setDoOutput(false);
                        urlconnection.connect();

                        inputStream = urlconnection.getInputStream();
                    }

                    // A progress update is posted for every chunk. Percent is downloadedBytes
                    // divided by the selected total, times 100, truncated; 2500 of 10000 bytes
                    // gives 25.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                int progress = (int) (((double) downloadedBytes / service.getConnectedDevice().getSelectedTotalSize()) * 100);
                                // The percent is stored on the firmware info first. The dialog
                                // tagged update_dialog is then refreshed only if it is attached.
                                service.getFirmwareInfo().setTotal(progress);
                                Logger.getInstance().logInfo(0, "cdn download totalDownloadSize : " + downloadedBytes);
                                Logger.getInstance().logInfo(0, "cdn download target : " + service.getConnectedDevice().getSelectedTotalSize());
                                Logger.getInstance().logInfo(0, "cdn download progress : " + progress);
                                FirmwareUpdateDialog frag = (FirmwareUpdateDialog) activity.getSupportFragmentManager().findFragmentByTag("update_dialog");

                                if (frag != null && frag.isAdded()) {
                                    frag.updateViews();
                                }
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                        }

                    });

                }
            } catch (Exception e) {
                e.printStackTrace();
                // Errors other than NullPointerException get a ranged retry from the current
                // offset. A NullPointerException goes straight to the failure path below.
                if (!(e instanceof NullPointerException)) {
                    if (urlconnection != null) {
                        urlconnection.disconnect();
                        urlconnection = null;
                    }
                    // downloadRange starts at retry count 1 and appends to the stored file. The
                    // item is marked failed, with result 1 and setAlarmHour(3), only when every
                    // attempt fails.
                    if (!downloadRange(downLodingFileSize, downloadFileSize - 1, 1)) {
                        result = 1;
                        if (service.getConnectedDevice() != null) {
                            service.getConnectedDevice().setAlarmHour(3);
                        }
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                                if (service.getConnectedDevice() != null) {
                                    service.getConnectedDevice().setAlarmHour(3);
                                }
                            }
                        }
                    }
                } else {
                    if (service.getConnectedDevice() != null) {
                        service.getConnectedDevice().setAlarmHour(3);
                    }
                    result = 1;

                    if (urlconnection != null) {
                        urlconnection.disconnect();
                        urlconnection = null;
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            if (service.getConnectedDevice() != null) {
                                service.getConnectedDevice().setAlarmHour(3);
                            }
                        }
                    }

                }
            }
            // Cleanup after success, a pause abort or an error. The output stream may already be
            // closed, and closing a FileOutputStream a second time has no effect.
            if (urlconnection != null) {
                urlconnection.disconnect();
                urlconnection = null;
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed close counts as a failed item.
                    result = 1;
                    if (service.getConnectedDevice() != null) {
                        service.getConnectedDevice().setAlarmHour(3);
                    }
                }
            }

            try {
                // End log. It carries the same fields as the start log plus DEVICE_DW_RESULT, and
                // it is sent even after a failed download.
                URL url1 = new URL(service.getSharedPreferences("shared_prefs", 0).getString("firmware_cdn_server", "http://cdn.example") + "/servlet/CdnSWDownloadEndLogCmd.ewd");
                connection = (HttpURLConnection) url1.openConnection();
                connection.setDefaultUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");

                connection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
                connection.setReadTimeout(30000);

                if (Build.VERSION.SDK_INT < 16) {
                    connection.setRequestProperty("Accept-Encoding", "identity");
                }
                StringBuffer buf = new StringBuffer();
                buf.append("<REQUEST>");

                buf.append("<REQ_ID>");
                buf.append(service.getConnectedDevice().getSelectedAlarm(currentIndex).codes);
                buf.append("</REQ_ID>");
                buf.append("<PRODUCT_ID>");
                buf.append(service.getConnectedDevice().getSelectedAlarm(currentIndex).productId);
                buf.append("</PRODUCT_ID>");
                buf.append("<MODEL_NM>");
                buf.append(service.getConnectedDevice().getSelectedAlarm(currentIndex).modelName);
                buf.append("</MODEL_NM>");
                buf.append("<FW_TYPE>");
                buf.append(service.getConnectedDevice().getSelectedAlarm(currentIndex).fwType);
                buf.append("</FW_TYPE>");
                buf.append("<IMAGE_DIR>");
                buf.append(service.getConnectedDevice().getSelectedAlarm(currentIndex).imageDir);
                buf.append("</IMAGE_DIR>");
                buf.append("<IMAGE_NAME>");
                buf.append(service.getConnectedDevice().getSelectedAlarm(currentIndex).imageName);
                buf.append("</IMAGE_NAME>");

                buf.append("<DEVICE_DW_RESULT>");
                // SUCCESS only when this item's result is 0 and failed is false; otherwise the tag
                // is left empty.
                buf.append((result == 0 && !this.failed) ? "SUCCESS" : "");
                buf.append("</DEVICE_DW_RESULT>");
                buf.append("</REQUEST>");

                Logger.getInstance().logInfo(0, "REQUEST_----------------------");
                Logger.getInstance().logInfo(0, "stringbuffer : " + buf.toString());
                String sendDataBEfore = buf.toString();

                OutputStreamWriter outStream = new OutputStreamWriter(connection.getOutputStream());
                PrintWriter writer = new PrintWriter(outStream);
                writer.write(Base64.encodeToString(sendDataBEfore.getBytes(), Base64.DEFAULT));

                writer.flush();

                InputStreamReader inputStreamReader = new InputStreamReader(connection.getInputStream());
                BufferedReader receiveReader = new BufferedReader(inputStreamReader);

                StringBuilder buffer = new StringBuilder();
                String line;
                while ((line = receiveReader.readLine()) != null) {
                    buffer.append(line).append("\n");
                }
                String receivedData = buffer.toString();
                receivedData = new String(Base64.decode(receivedData, Base64.DEFAULT), "UTF-8");

                Logger.getInstance().logInfo(0, "RESPONSE_----------------------");
                Logger.getInstance().logInfo(0, "receivedData : " + receivedData);

                outStream.close();
                inputStreamReader.close();
            } catch (Exception se) {
                se.printStackTrace();
                if (service.getConnectedDevice() != null) {
                    service.getConnectedDevice().setAlarmHour(3);
                }
                if (connection != null) {
                    connection.disconnect();
                }
                break;
            }
            connection.disconnect();
            // The index moves to the next item, and a failed download stops the whole batch here.
            currentIndex++;
            if (result != 0) {
                break;
            }
        }

        // Final status, skipped while the firmware status is LOW_BATTERY. It is 2 when every
        // selected byte arrived, for example items of 6000 and 4000 bytes against a total of
        // 10000. Otherwise it is 3, or 4 if failed was set. Only the byte count decides this, not
        // result.
        if (service.getConnectedDevice() != null) {
            UpdateState.UpdateStatus downloadState = null;
            if (service.getFirmwareInfo() != null) {
                downloadState = service.getFirmwareInfo().getStatus();
            }
            if (!(downloadState == UpdateState.UpdateStatus.LOW_BATTERY)) {
                if (this.downloadedBytes == service.getConnectedDevice().getSelectedTotalSize()) {
                    service.getConnectedDevice().setAlarmHour(2);
                } else if (!this.failed) {
                    service.getConnectedDevice().setAlarmHour(3);
                } else {
                    service.getConnectedDevice().setAlarmHour(4);
                }
                // The status is set before message 68 is sent, and the message is sent only when
                // an output handler exists.
                if (BTControllerService.getOutputHandler() != null) {
                    Message msg = BTControllerService.getOutputHandler().obtainMessage(68);
                    BTControllerService.getOutputHandler().sendMessage(msg);
                }
            }

        }
    }

    /**
     * Resumes the current item from downLodingFileSize to endPosition inclusive, appending to the
     * file path that run saved. On an exception it closes its file and calls itself again from the
     * offset it reached. It makes at most six attempts in all, retryCount 1 to 6, and then returns
     * false.
     */
    private boolean downloadRange(int downLodingFileSize, int endPosition, int retryCount) {
        InputStream inputStream;
        FileOutputStream outputStream = null;
        HttpURLConnection urlconnection = null;
        URL url;
        // resumePosition is the next byte to request, so a retry continues where this attempt
        // stopped. For example, bytes=300-999 with 200 bytes written retries as bytes=500-999.
        int resumePosition = downLodingFileSize;
        int downloadFileSize = endPosition + 1;
        boolean recoverStop = false;
        byte[] buffer = new byte[8192];
        try {
            // The service is read inside the try. A missing service or device therefore raises an
            // exception and goes to the retry path.
            final BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
            url = new URL(service.getConnectedDevice().getSelectedAlarm(currentIndex).downloadUrl);
            urlconnection = (HttpURLConnection) url.openConnection();
            urlconnection.setRequestMethod("GET");
            urlconnection.setRequestProperty("Range", "bytes=" + downLodingFileSize + "-" + endPosition);
            urlconnection.setRequestProperty("Connection", "Keep-Alive");
            urlconnection.setReadTimeout(30000);
            urlconnection.setDoOutput(false);
            urlconnection.connect();

            String filePath = service.getConnectedDevice().getSelectedAlarm(currentIndex).filePath;
            File outputFile = new File(filePath.toString());

            // Append mode keeps the bytes that run already wrote.
            outputStream = new FileOutputStream(outputFile, true);
            inputStream = new BufferedInputStream(urlconnection.getInputStream(), 1024 * 16);
            resumePosition = downLodingFileSize;
            downloadFileSize = endPosition + 1;

            while (running) {
                int read = inputStream.read(buffer);
                if (read <= 0) {
                    break;
                }
                outputStream.write(buffer, 0, read);
                // Adds to the shared counter, so overall progress continues from the bytes counted
                // before the error.
                downloadedBytes += read;
                resumePosition += read;

                // While paused the stream is dropped; it is reopened from the current offset afterwards
                while (this.paused) {
                    Thread.sleep(100);
                    if (inputStream != null) {
                        inputStream.close();
                        inputStream = null;
                    }
                    // As in run, missing firmware info or a CDN_FAILED status during a pause
                    // clears running, which also makes this method return false.
                    if (service.getFirmwareInfo() == null
                            || service.getFirmwareInfo().getStatus() == UpdateState.UpdateStatus.CDN_FAILED) {
                        recoverStop = false;
                        running = false;
                        break;
                    }
                    recoverStop = true;
                }

                if (recoverStop) {
                    recoverStop = false;
                    urlconnection = (HttpURLConnection) url.openConnection();
                    urlconnection.setRequestMethod("GET");
                    // After a pause, reconnects from the current offset to the same end byte.
                    urlconnection.setRequestProperty("Range", "bytes=" + resumePosition + "-" + (downloadFileSize - 1));

                    urlconnection.setDoOutput(false);
                    urlconnection.connect();

                    inputStream = urlconnection.getInputStream();
                }

                // This progress update only logs and refreshes the dialog. Unlike run, it does not
                // call setTotal.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FirmwareUpdateDialog frag = (FirmwareUpdateDialog) activity.getSupportFragmentManager().findFragmentByTag("update_dialog");
                        // Skips the update when the device has disconnected before the Runnable
                        // runs.
                        if (service.getConnectedDevice() == null) {
                            return;
                        }
                        int progress = (int) (((double) downloadedBytes / service.getConnectedDevice().getSelectedTotalSize()) * 100);
                        Logger.getInstance().logInfo(0, "cdn download totalDownloadSize : " + downloadedBytes);
                        Logger.getInstance().logInfo(0, "cdn download target : " + service.getConnectedDevice().getSelectedTotalSize());
                        Logger.getInstance().logInfo(0, "cdn download progress : " + progress);

                        if (frag != null && frag.isAdded()) {
                            frag.updateViews();
                        }
                    }

                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (urlconnection != null) {
                urlconnection.disconnect();
                urlconnection = null;
            }
            // A failed close ends retrying and returns false.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                    return false;
                }
            }

            // Counts 1 to 5 retry with the next count, and count 6 gives up. Each retry opens a
            // new connection and reads from resumePosition.
            if (retryCount < 6) {
                return downloadRange(resumePosition, downloadFileSize - 1, retryCount + 1);
            } else {
                return false;
            }
        }

        if (urlconnection != null) {
            urlconnection.disconnect();
            urlconnection = null;
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        // Returns true unless running was cleared, including when the server ended the stream
        // before endPosition.
        return running;
    }
}
