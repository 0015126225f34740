/*
 * Exposes device facts, file storage, power, upgrade and watchdog calls to the JavaScript page.
 * Bridge methods run on a WebView background thread, so calls that touch the window or show toasts
 * are posted with runOnUiThread. Names the page passes to fileExists, mkDir and deleteDirectory go
 * through storageFile, which keeps them inside the app's file storage. One WatchdogTimer is
 * created with the interface and scheduled at most once by startWatchdog. feedWatchdog and
 * downloadFile keep it from reloading the web app. Subclasses replace power and reboot for
 * particular screens.
 */
package com.selrero.signage.digitalsignage;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Timer;

class WebAppInterface {

    static String TAG = "";
    protected final DSActivity mContext;
    protected final DownloadManager mDownloadManager;
    /**
     * Set on the first startWatchdog call; null means the watchdog has not been started.
     */
    private Timer mTimer;
    /**
     * A TimerTask can be scheduled only once, so this single task is paired with the single timer
     * created in startWatchdog.
     */
    private final WatchdogTimer mWatchdogTimer;

    /** Instantiate the interface and set the context */
    WebAppInterface(DSActivity c, DownloadManager dm) {
        mContext = c;
        mDownloadManager = dm;
        mWatchdogTimer = new WatchdogTimer(c);

        Log.i("SELRERO", "Generic Web Interface ready");
    }

    @JavascriptInterface
    public String getDeviceId() {
        return Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    @JavascriptInterface
    public String getMacAddress(String intName) {return NetworkUtils.getMACAddress(intName);}

    @JavascriptInterface
    public String getIpAddress(String intName) {
        return NetworkUtils.getIPAddress(true, intName);
    }

    @JavascriptInterface
    public String getFirmwareVersion() {
        try {
            // Release 11 with SDK 30, for example, gives "11(SDK 30", then the manufacturer, then
            // ")".
            return "" + Build.VERSION.RELEASE +
                    "(SDK " + Build.VERSION.SDK_INT + "" +
                    Build.MANUFACTURER + ")" + (BuildConfig.DEBUG ? "" : "");
        } catch (Exception e) {
            return "UNKNOWN";
        }

    }

    @JavascriptInterface
    public String getModel() {
        try {
            return Build.MODEL;
        } catch (Exception e) {
            return "UNKNOWN";
        }
    }


    @JavascriptInterface
    public String getManufacturer() {
        try {
            return Build.MANUFACTURER;
        } catch (Exception e) {
            return "UNKNOWN";
        }
    }

    @JavascriptInterface
    public String getAppVersion() {
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            return pInfo.versionName;
        } catch (Exception e) {
            return "UNKNOWN";
        }
    }


    @JavascriptInterface
    public int getSystemUptimeSecs() {
        long now = SystemClock.uptimeMillis();
        // Uptime excludes deep sleep. Fractions are truncated: 90500 ms becomes 90.
        return (int) (now / 1000.0f);
    }


    @JavascriptInterface
    public void doReboot() {
        // Delegates to Utils.doRestart. The BenQ subclass sends its own reboot broadcast before
        // calling this.
        Utils.doRestart(mContext);
    }

    @JavascriptInterface
    public String takeScreenshot() {
        int quality = 100;
        try{
            View v1 = mContext.getWindow().getDecorView().getRootView();
            v1.setDrawingCacheEnabled(true);

            // The bitmap is copied before the cache is disabled, because disabling the drawing
            // cache frees the cache bitmap.
            Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
            v1.setDrawingCacheEnabled(false);
            // Each side is cut to an eighth, so 1920x1080 becomes 240x135, using nearest-neighbour
            // sampling.
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 8, bitmap.getHeight() / 8, false);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, quality, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream .toByteArray();
            // Base64.DEFAULT inserts line breaks into the output. On any error, including out of
            // memory, the method returns null.
            return Base64.encodeToString(byteArray, Base64.DEFAULT);
        }catch(Throwable e){
            // Several error may come out with file handling or OOM
            e.printStackTrace();
            return null;
        }
    }

    @JavascriptInterface
    public long getFreeInternalStorage() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        // Bytes available to this app on the data partition.
        return stat.getAvailableBytes();
    }

    @JavascriptInterface
    public long getTotalInternalStorage() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        return stat.getTotalBytes();
    }

    @JavascriptInterface
    public long getUsedInternalStorage() {
        // Total and free come from two separate StatFs readings.
        return getTotalInternalStorage() - getFreeInternalStorage();
    }

    @JavascriptInterface
    public int fileExists(String fname) {
        try{
            File file = storageFile(fname);
            if (file == null) {
                return 0;
            }
            return file.exists() ? 1 : 0;
        }
        catch(Throwable t){
            Log.e(TAG, "File exists " + t.toString());
        }
        return 0;
    }


    @JavascriptInterface
    public String getLocalUrlPrefix() {
        // Uses the same base directory as loadWebApp and storageFile, so the page can build file
        // URLs to downloaded content.
        return "file://" + mContext.getFileStorageDir() + "/";
    }

    @JavascriptInterface
    public int mkDir(String dirName) {
        File file = storageFile(dirName);
        if (file == null) {
            return 0;
        }
        // mkdirs returns false when the directory already exists, so an existing directory also
        // gives 0.
        return file.mkdirs() ? 1 : 0;
    }

    /**
     * Resolves a page-supplied name under file storage, or returns null. Both paths are
     * canonicalised, so "a/../b" becomes "b", while "../x" resolves above the base, is rejected
     * and is logged.
     */
    private File storageFile(String name) {
        try {
            File base = mContext.getFileStorageDir().getCanonicalFile();
            // String concatenation turns a null name into the literal file name "null".
            File file = new File(mContext.getFileStorageDir() + "/" + name).getCanonicalFile();
            // Matching on base plus a separator stops a sibling directory whose name starts with
            // the base name from passing the prefix test.
            if (file.equals(base) || file.getPath().startsWith(base.getPath() + File.separator)) {
                return file;
            }
            Log.e(TAG, "Path outside file storage: " + name);
        } catch (IOException e) {
            Log.e(TAG, "Invalid path: " + e.toString());
        }
        return null;
    }

    @JavascriptInterface
    public String readFromFile(String filename) {
        // Stays empty when the file is missing or unreadable, so the page cannot tell an empty
        // file from a failure.
        String ret = "";

        try {
            InputStream inputStream = mContext.openFileInput(filename);

            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                char[] buffer = new char[4096];
                int count;
                StringBuilder stringBuilder = new StringBuilder();

                // Reads 4096-character chunks until end of stream and appends only the count
                // actually read.
                while ( (count = bufferedReader.read(buffer)) != -1 ) {
                    stringBuilder.append(buffer, 0, count);
                }

                inputStream.close();
                ret = stringBuilder.toString();

            }
        }
        catch (FileNotFoundException e) {
            Log.e(TAG, "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e(TAG, "Can not read file: " + e.toString());
        }

        return ret;
    }

    @JavascriptInterface
    public void deleteDirectory(String filename) {
        File dir = storageFile(filename);
        if (dir == null) {
            return;
        }
        // Runs only after storageFile accepts the path. A rejected name is silently ignored.
        DownloadManager.deleteDirectory(dir);
    }


    @JavascriptInterface
    public void startWatchdog(int seconds) {
        Log.i(TAG, "Start watchdog " + seconds);
        // Later calls do nothing, even with a different interval. With zero or fewer seconds,
        // Timer.schedule throws, but mTimer is already set, so no retry happens.
        if (mTimer == null) {
            mTimer = new Timer(true);
            // The daemon timer does not keep the process alive. The first check runs one interval
            // after start; 30 seconds means checks every 30000 ms.
            mTimer.schedule(mWatchdogTimer, seconds * 1000L, seconds * 1000L);
        }
    }

    @JavascriptInterface
    public void feedWatchdog()
    {
        Log.i(TAG, "Feed watchdog");
        mWatchdogTimer.feed();
    }

    @JavascriptInterface
    public void setSidebarColor(boolean enable, int r, int g, int b)
    {
        Log.i(TAG, "Set sidebar color not supported on this device");
    }


    @JavascriptInterface
    public void powerOff() {
        // Window attributes must change on the UI thread, not the bridge thread.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowManager.LayoutParams lp = mContext.getWindow().getAttributes();
                lp.flags = lp.flags | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                // The screen stays on but is dimmed to the lowest brightness rather than switched
                // off.
                lp.screenBrightness = 0;
                mContext.getWindow().setAttributes(lp);
            }
        });
    }

    @JavascriptInterface
    public void powerOn() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // These flags let the window wake the screen and show over the lock screen.
                mContext.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
                WindowManager.LayoutParams lp = mContext.getWindow().getAttributes();
                lp.flags = lp.flags | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                lp.screenBrightness = 100;
                mContext.getWindow().setAttributes(lp);
            }
        });
    }

    @JavascriptInterface
    public void writeToFile(String filename, String data) {
        try {
            // MODE_PRIVATE replaces any existing content rather than appending to it.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(mContext.openFileOutput(filename, Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            Log.e(TAG, "File write failed: " + e.toString());
        }
    }

    @JavascriptInterface
    public void upgradeAndroidApp()
    {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, "Upgrading application!", Toast.LENGTH_LONG).show();
            }
        });

        // The toast is only posted, and the APK upgrade runs right away on the calling bridge
        // thread.
        Utils.doUpgradeAPK(mContext, mDownloadManager);
    }

    @JavascriptInterface
    public void setAndroidAutostart(boolean enable)
    {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, (enable ? "Enabling" : "Disabling") + " app autostart", Toast.LENGTH_LONG).show();
            }
        });

        // Stored through DSActivity, which skips the write on Philips.
        mContext.setAutostartEnabled(enable);
    }

    @JavascriptInterface
    public boolean getAndroidAutostart()
    {
        return mContext.getAutostartEnabled();
    }

    @JavascriptInterface
    public void upgradeWebApp()
    {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, "Upgrading web-application!", Toast.LENGTH_LONG).show();
                Log.i("OTRUMDS", "Upgrade web-app");
                // A new DownloadManager is built and run on the UI thread, not the shared
                // mDownloadManager.
                DownloadManager dm = new DownloadManager(mContext);
                dm.upgradeAppIfNeeded();
            }
        });
    }

    @JavascriptInterface
    public void downloadFile(String srcUrl, String dstFilename)
    {
        Log.i(TAG, "" + srcUrl);
        // Pausing covers the download's duration. resume then marks the watchdog fed, so the next
        // check passes even if the download took several intervals.
        mWatchdogTimer.pause();
        mDownloadManager.downloadFileFromUrl(srcUrl, dstFilename);
        mWatchdogTimer.resume();
    }

    @JavascriptInterface
    public void generateUserTouchEvent(int x, int y)
    {
        Log.i(TAG, "Generate click: " + x + " " + y);
        // Integer page coordinates are widened to float for the synthetic tap.
        mContext.generateUserTouchEvent(x, y);
    }

};
