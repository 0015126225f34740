/*
 * Passes BenQ query-result broadcasts to the BenQ interface. It reads the functionType and
 * behavior extras, which become -1 when absent, and hands both to onPowerStatusReceived.
 */
package com.selrero.signage.digitalsignage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BenQPowerReceiver extends BroadcastReceiver {

    WebAppInterfaceBenQ user;

    public BenQPowerReceiver(WebAppInterfaceBenQ inuser) {
        user = inuser;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i("BENQ", "Event received");
        if (intent != null)
        {
            int functionType = intent.getIntExtra("functionType", -1);
            int behavior = intent.getIntExtra("behavior", -1);
            Log.i("BENQ", "functionType: " + functionType + " behavior " + behavior);
            // A null interface is tolerated: the event is still logged but goes nowhere.
            if (user != null) {
                user.onPowerStatusReceived(functionType, behavior);
            }
        }

    }
};
