/*
 * Exposes Philips-specific display control to web page JavaScript by overriding the generic bridge
 * and routing sidebar, power, reboot and upgrade calls to PhilipsUtils. The constructor runs the
 * base setup first, then turns off the sidebars when the device model matches one Philips panel.
 */
package com.selrero.signage.digitalsignage;

import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class WebAppInterfacePhilips extends WebAppInterface {

    public WebAppInterfacePhilips(DSActivity c, DownloadManager dm) {
        super(c, dm);

        Log.i("PHILIPS", "Philips Web Interface ready");

        // Turn off the sidebars on the 10BDL3051T model
        if(Build.MODEL.equals("10BDL3051T")){
            Log.i("PHILIPS", "Turn off sidebars");
            // Goes through the overridden setSidebarColor, so the request reaches PhilipsUtils
            // with state false and zero colour.
            setSidebarColor(false, 0, 0, 0);
        }
    }



    @Override
    @JavascriptInterface
    public void setSidebarColor(boolean state, int r, int g, int b) {
        // The byte casts keep the low eight bits, so 255 becomes -1 but keeps the bit pattern
        // 0xFF.
        PhilipsUtils.setSidebarColor(state, (byte) r, (byte) g, (byte)b);
    }

    @Override
    @JavascriptInterface
    public void powerOff() {
        PhilipsUtils.powerOff();
    }

    @Override
    @JavascriptInterface
    public  void powerOn() {
        PhilipsUtils.powerOn();
    }

    @Override
    @JavascriptInterface
    public void doReboot() {
        PhilipsUtils.doReboot(mContext);
    }

    /**
     * WebView calls bridge methods off the UI thread, so the toast is posted to it and the upgrade
     * starts without waiting.
     */
    @Override
    @JavascriptInterface
    public void upgradeAndroidApp(){
        // Show a toast from the UI thread
        mContext.runOnUiThread(new Runnable() { @Override public void run() { Toast.makeText(mContext, "Upgrading application!", Toast.LENGTH_LONG).show(); } });

        // Download and upgrade
        Utils.doUpgradeAPK(mContext, mDownloadManager);
    }

    /**
     * Shows the same toast, but hands the download to PhilipsUtils rather than Utils.
     */
    @JavascriptInterface
    public void upgradeAndroidAppSilent(){
                // Show toast on the UI thread
        mContext.runOnUiThread(new Runnable() { @Override public void run() { Toast.makeText(mContext, "Upgrading application!", Toast.LENGTH_LONG).show(); } });

        // Do the silent upgrade
        PhilipsUtils.doSilentUpgradeAPK(mContext, mDownloadManager);
    }
}
