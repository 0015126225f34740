/*
 * Starts DSActivity when a broadcast arrives, but only if the AUTOSTART preference written by
 * DSActivity.setAutostartEnabled is true. Otherwise it just logs; the missing-key default is
 * false.
 */
package com.selrero.signage.digitalsignage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class DSAutoStart extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        SharedPreferences sharedPref = ctx.getSharedPreferences("com.selrero.signage.digitalsignage", Context.MODE_PRIVATE);
        if(sharedPref.getBoolean("AUTOSTART", false)) {
            Intent myIntent = new Intent(ctx, DSActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's
            // non-activity context.
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(myIntent);
            Log.i("DSAutoStart", "started");
        }
        else {
            Log.i("DSAutoStart", "NOT auto-starting");
        }
    }
}
