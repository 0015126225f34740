/*
 * Controls Philips screens in two ways. Raw byte frames are written over a TCP socket to port
 * 5000, and broadcasts with php.intent.action names handle reboot and APK install. Each frame
 * opens a new socket, writes the bytes and closes, and I/O failures are only logged.
 * doSilentUpgradeAPK downloads the APK into the app's file storage, makes it readable, then
 * broadcasts its path together with the package and activity to relaunch.
 */
package com.selrero.signage.digitalsignage;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;

/* These functions are used for customizations on Philips screens */
class PhilipsUtils {

    static void powerOn() {
        Log.i("SICP", "POWER ON");
        sendSICPData(new byte[]{});
    }

    static void powerOff() {
        Log.i("SICP", "POWER OFF");
        sendSICPData(new byte[]{});
    }


    static void setSidebarColor(boolean enabled, byte r, byte g, byte b) {
        if (enabled) {
            // The caller's r, g and b bytes are placed between fixed leading and trailing bytes of
            // the frame.
            byte[] data = {0x09, 0x01, 0x00, (byte) 0xf3, 0x01, r, g, b, 0x05};
            sendSICPData(data);
        }
        else {
            sendSICPData(new byte[]{});
        }
    }


    static void sendSICPData(byte[] data) {
        try {
            Socket socket = new Socket("", 5000);
            // Bytes sit in the buffer until close flushes them. Closing dout also closes the
            // socket's output stream.
            DataOutputStream dout = new DataOutputStream (new BufferedOutputStream(socket.getOutputStream()));
            dout.write(data);
            dout.close();
            socket.close();
        } catch (IOException e) {
            Log.e("SICP", "Could not open socket!");
        }
    }



    static void doReboot(Context context)
    {
        Intent intent = new Intent();
        intent.setAction("php.intent.action.REBOOT");
        context.sendBroadcast(intent);
    }


    static void doSilentUpgradeAPK(DSActivity activity, DownloadManager downloadManager) {
        // The APK is fetched from the base URL into the file storage under the same name that the
        // next line opens.
        downloadManager.downloadFileFromUrl(DownloadManager.getBaseURL() + "SelreroDS.apk", "SelreroDS.apk");

        File outputFile = new File(activity.getFileStorageDir() + "/", "SelreroDS.apk");
        // Readable by all users, not just the owner, so the process handling the broadcast can
        // open the file.
        outputFile.setReadable(true, false);

        Intent upgradeIntent = new Intent();
        upgradeIntent.setAction("php.intent.action.UPDATE_APK");
        upgradeIntent.putExtra("filePath", outputFile.getAbsolutePath());
        upgradeIntent.putExtra("keep", false);
        upgradeIntent.putExtra("packageName", BuildConfig.APPLICATION_ID);
        upgradeIntent.putExtra("activityName", "com.selrero.signage.digitalsignage.DSActivity");
        // Extras tell the receiver to accept an older version and not to keep the file.
        upgradeIntent.putExtra("isAllowDowngrade", true);

        activity.sendBroadcast(upgradeIntent);
    }

}
