package com.selrero.signage.digitalsignage;

import android.util.Log;

import java.util.TimerTask;

class WatchdogTimer extends TimerTask {
    private static String TAG = "WATCHDOG";
    private final DSActivity mContext;
    private boolean fed;
    private boolean paused;


    WatchdogTimer(DSActivity context) {
        mContext = context;
        fed = false;
        paused = false;
    }

    /**
     * Whenever feed() is called, a flag will be set which keeps the watchdog from triggering
     * When the next check is done, the flag will be cleared again
     */
    void feed() {
        Log.i(TAG, "FEED");
        fed = true;
    }


    /**
     * Pause function is used for heavy tasks, like file downloading
     */
    void pause(){
        Log.i(TAG, "PAUSE");
        paused = true;
    }

    /**
     * Resume function will reset the fed state. Usually invoked in combination with pause()
     */
    void resume(){
        Log.i(TAG, "RESUME");
        fed = true;
        paused = false;
    }


    public void run() {
        if(fed || paused) {
            Log.i(TAG, "");
            fed = false;
        }
        else {
            Log.i(TAG, "!!!!!!!!!!!!! EXPIRED !!!!!!!!!!!!!!!!!");
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mContext.loadWebApp();
                }
            });
        }
    }
}
