/*
 * Adds BenQ power control on top of the generic interface using broadcasts in the
 * com.benq.remotesetting namespace. powerOn and powerOff record the wanted state (1 or 0) and send
 * a status query. When the result returns through BenQPowerReceiver, onPowerStatusReceived sends a
 * SET_DEVICE broadcast if the reported state differs from the wanted one. The power calls and the
 * receiver registration depend on the enabled flag; doReboot does not.
 */
package com.selrero.signage.digitalsignage;

import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class WebAppInterfaceBenQ extends WebAppInterface {
    /**
     * -1 means no power change is waiting.
     */
    private int pendingPowerState = -1;
    private BenQPowerReceiver receiver = null;
    private boolean enabled = false;

    /** Instantiate the interface and set the context */
    public WebAppInterfaceBenQ(DSActivity c, DownloadManager dm) {
        super(c, dm);
        Log.i("BENQ", "BenQ Web Interface ready");
        if(enabled) {
            IntentFilter filter = new IntentFilter("com.benq.remotesetting.action.QUERY_RESULT");
            receiver = new BenQPowerReceiver(this);
            c.registerReceiver(receiver, filter);
        }
    }


    public void onPowerStatusReceived(int functionType, int behavior)
    {
        // Only results for function type 1, the power function this class queries, with a reported
        // behavior are used. For example, pending 0 with reported 1 sends a power-off. Pending 0
        // with reported 0 sends nothing and leaves the pending value set.
        if (functionType == 1 && behavior != -1)
        {
            // Apply the pending power state if the device is not already in it
            if(pendingPowerState != -1 && behavior != pendingPowerState) {
                Log.i("BENQ", "Sending broadcast for " + (pendingPowerState == 0 ? "POWEROFF" : "POWERON"));
                Intent intent = new Intent("com.benq.remotesetting.action.SET_DEVICE");
                intent.putExtra("functionType", 1);
                intent.putExtra("behavior", pendingPowerState);
                // Each request carries the current time in milliseconds as its request id.
                intent.putExtra("requestID", System.currentTimeMillis());
                mContext.sendBroadcast(intent);
                pendingPowerState = -1;
            }
        }

    }

    private void requestPowerStatus() {
        Log.i("BENQ", "Requesting powerstatus");
        Intent intent = new Intent("com.benq.remotesetting.action.QUERY_STATUS");
        intent.putExtra("functionType", 1);
        intent.putExtra("requestID", System.currentTimeMillis());
        mContext.sendBroadcast(intent);
    }


    @JavascriptInterface
    @Override
    public void powerOff()
    {
        if (enabled) {
            // Only the wanted state is recorded here. The actual switch happens when the query
            // result arrives.
            pendingPowerState = 0;
            requestPowerStatus();
        }
    }
    @JavascriptInterface
    @Override
    public void powerOn()
    {
        if(enabled) {
            pendingPowerState = 1;
            requestPowerStatus();
        }
    }

    @JavascriptInterface
    @Override
    public void doReboot()
    {
        Log.i("BENQ", "reboot");
        Intent intent = new Intent("com.benq.remotesetting.action.SET_DEVICE");
        intent.putExtra("functionType", 3);
        intent.putExtra("requestID", System.currentTimeMillis());
        mContext.sendBroadcast(intent);

        // After the BenQ broadcast, the generic restart through Utils.doRestart also runs.
        super.doReboot();
    }

};
