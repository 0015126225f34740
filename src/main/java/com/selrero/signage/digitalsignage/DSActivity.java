/*
 * Runs the signage app as one fullscreen WebView that shows a web app stored in the app's file
 * storage and talks to it through a JavaScript bridge. onCreate picks the bridge class from the
 * device manufacturer, builds and configures the WebView, attaches the bridge, then asks
 * DownloadManager to upgrade the web app. loadWebApp clears the cache and loads index.html from
 * that storage. System bars are hidden on create and resume, and hidden again five seconds after
 * they reappear. The autostart preference that DSAutoStart reads is stored here, and synthetic
 * taps can be injected into the WebView.
 */
package com.selrero.signage.digitalsignage;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;

public class DSActivity extends Activity {

    /**
     * Created in configureWebView and null before that, which is why hideSystemUI and the posted
     * touch runnable check it.
     */
    private WebView mWebView;
    /**
     * Handler on the main thread, used to re-hide the system bars after a delay.
     */
    private Handler mHandler;

    @Override
    public AssetManager getAssets() {
        return (getResources().getAssets());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets every operation run on the main thread without StrictMode flagging it, so blocking
        // disk or network work started from here is not reported.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);


        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        Log.i("OTRUMDS", "Height: " + displaymetrics.heightPixels + " width: " + displaymetrics.widthPixels);
        Log.i("OTRUMDS", "Model: " + Build.MODEL);
        Log.i("OTRUMDS", "Manufacturer: " + Build.MANUFACTURER);
        Log.i("OTRUMDS", "Product: " + Build.PRODUCT);

        mHandler = new Handler();
        final View decorView = getWindow().getDecorView();
        // Fires whenever the system bars change visibility, including after the user swipes them
        // in.
        decorView.setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // A cleared fullscreen bit means the bars are showing. Only that case
                        // schedules a re-hide, 5000 ms later.
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            // System bars became visible: hide them again after a short delay
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    hideSystemUI();
                                }
                            }, 5000);
                        }
                    }
                });

        // The window fullscreen flag hides the status bar independently of the view-level flags
        // that hideSystemUI sets.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // On devices whose manufacturer starts with "Hisilicon" no wake lock is taken.
        if(!isHisense()) {
            try {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // A partial wake lock keeps the CPU running while the screen is off. It is
                // acquired without a timeout.
                PowerManager.WakeLock wl = pm.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        "SelreroDS:wakelog");
                wl.acquire();
            }
            catch (NullPointerException e)
            {
                Log.e("OTRUMDS", "Could not get wakelock");
            }
        }

        // mWebView is still null here, so this call does nothing. onResume repeats it after the
        // WebView exists.
        hideSystemUI();
        DownloadManager dm = new DownloadManager(this);

        WebAppInterface wai;
        // Philips is tested before BenQ, and any other device gets the generic interface.
        if(isPhilips()) {
            wai = new WebAppInterfacePhilips(this, dm);
        }
        else if(isBenQ()) {
            wai = new WebAppInterfaceBenQ(this, dm);
        }
        else {
            wai = new WebAppInterface(this, dm);
        }

        // Must run before the next two lines, because they use mWebView, which is created here.
        configureWebView();

        // The bridge is injected into pages loaded after this call, so it is attached before any
        // URL is loaded. The page reaches it as window.SelreroDS.
        mWebView.addJavascriptInterface(wai, "SelreroDS");
        setContentView(mWebView);

        // Upgrade and load the web-app
        dm.upgradeAppIfNeeded();
    }

    /**
     * The app's internal files directory. It is the common base for the loaded web app, the page's
     * local URL prefix, the checked storage paths and the downloaded APK.
     */
    public File getFileStorageDir() {
        return getFilesDir();
    }

    public static boolean isPhilips() {
        return Build.MANUFACTURER.equals("");
    }

    public static boolean isHisense() {
        return Build.MANUFACTURER.startsWith("Hisilicon");
    }

    public static boolean isBenQ() {
        return Build.MANUFACTURER.equals("");
    }

    public void loadWebApp() {
        Log.i("OTRUMDS", "Upgrade complete");
        // Dropping cached resources makes files changed by an upgrade load fresh.
        mWebView.clearCache(true);
        mWebView.loadUrl("file://" + getFileStorageDir() + "/webapp/index.html?androidNative");
    }

    private void configureWebView() {
        mWebView = new WebView(this);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Lets media in the page play without a touch first.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        // Fixes text at 100 percent, so the system font-size setting does not rescale the page.
        webSettings.setTextZoom(100);

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Only ERROR-level console messages go to the error log, and all other levels go
                // to debug. The line number is followed directly by the source id.
                if(cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR)
                    Log.e("CONSOLE ", cm.message() + " -- From line " + cm.lineNumber() + "" + cm.sourceId());
                else
                    Log.d("CONSOLE ", cm.message() + " -- From line " + cm.lineNumber() + "" + cm.sourceId());
                // Returning true marks the message as handled, so the WebView does not log it
                // again itself.
                return true;
            }
        });

        mWebView.clearCache(true);
    }


    public void generateUserTouchEvent(float x, float y)
    {
        long downTime = SystemClock.uptimeMillis();
        // Both events share this down time and carry an event time 100 ms later, with meta state
        // 0. Together they form a single tap at (x, y) in WebView pixels.
        long eventTime = downTime + 100;
        final MotionEvent downEvent = MotionEvent.obtain(
                downTime,
                eventTime,
                MotionEvent.ACTION_DOWN,
                x,
                y,
                0
        );
        final MotionEvent upEvent = MotionEvent.obtain(
                downTime,
                eventTime,
                MotionEvent.ACTION_UP,
                x,
                y,
                0
        );

        // Dispatch is posted to the view's thread because bridge callers run on a WebView
        // background thread.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) {
                    Log.i("OTRUMDS", "generating touch event");
                    mWebView.dispatchTouchEvent(downEvent);
                    mWebView.dispatchTouchEvent(upEvent);
                }
            }
        });

    }


    public void setAutostartEnabled(boolean autostart_enabled)
    {
        // On Philips the preference is never written, and getAutostartEnabled reports true
        // regardless.
        if(isPhilips())
            return;

        SharedPreferences sharedPref = getSharedPreferences("com.selrero.signage.digitalsignage", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("AUTOSTART", autostart_enabled);
        // commit writes synchronously, so the value is stored before this returns. DSAutoStart
        // reads the same file and key.
        editor.commit();
    }

    public boolean getAutostartEnabled()
    {
        if(isPhilips())
            return true;

        SharedPreferences sharedPref = getSharedPreferences("com.selrero.signage.digitalsignage", Context.MODE_PRIVATE);
        // Defaults to false when the key has never been written.
        return sharedPref.getBoolean("AUTOSTART", false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUI();

    }

    private void hideSystemUI() {
        if(mWebView != null) {
            // SYSTEM_UI_FLAG_IMMERSIVE, unlike the sticky variant, clears these flags when the
            // user swipes the bars in. That triggers the listener set up in onCreate.
            mWebView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }
}
