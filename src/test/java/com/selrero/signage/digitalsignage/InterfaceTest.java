/*
 * Robolectric checks of the interface that DSActivity registers on its WebView. Each test starts
 * the activity through SignageTestBase against the local signage server, calls one group of
 * interface methods and inspects the resulting intents, files, window attributes or views.
 */
package com.selrero.signage.digitalsignage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.WindowManager;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterfaceTest extends SignageTestBase {

    @Test
    public void autostartSettingDecidesWhetherBootStartsTheApp() {
        start();
        Application app = RuntimeEnvironment.getApplication();
        wai.setAndroidAutostart(true);
        assertTrue(wai.getAndroidAutostart());
        // The boot broadcast goes through the app's receiver, and idle runs it before the started
        // activity is read.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DSActivity.class.getName(), started.getComponent().getClassName());

        wai.setAndroidAutostart(false);
        assertFalse(wai.getAndroidAutostart());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // With autostart off, the same broadcast must start nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void deviceInfoGivesTheDevicesValues() {
        ShadowBuild.setModel("DS-55");
        ShadowBuild.setManufacturer("Acme");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3");
        start();
        assertEquals("DS-55", wai.getModel());
        assertEquals("Acme", wai.getManufacturer());
        // The expected text joins the release, the SDK level the test runs under and the
        // manufacturer set above.
        assertEquals(Build.VERSION.RELEASE + "(SDK 35Acme)", wai.getFirmwareVersion());
        assertEquals("29", wai.getAppVersion());
        assertEquals("a1b2c3", wai.getDeviceId());
        // Exact equality depends on the clock not moving between the interface's read and this
        // one.
        assertEquals(SystemClock.uptimeMillis() / 1000, wai.getSystemUptimeSecs());
    }

    @Test
    public void storageGivesTheDataPartitionsFigures() {
        // Registers 100 blocks in total, 40 free and 30 available; the interface must report
        // available blocks as free, so used is 100 − 30 = 70 blocks, not 60.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 40, 30);
        start();
        assertEquals(30L * ShadowStatFs.BLOCK_SIZE, wai.getFreeInternalStorage());
        assertEquals(100L * ShadowStatFs.BLOCK_SIZE, wai.getTotalInternalStorage());
        assertEquals(70L * ShadowStatFs.BLOCK_SIZE, wai.getUsedInternalStorage());
    }

    @Test
    public void filesStayInsideTheFilesDir() {
        start();
        wai.writeToFile("notes.txt", "hello signage");
        assertEquals("hello signage", wai.readFromFile("notes.txt"));
        assertEquals("", wai.readFromFile("absent.txt"));
        assertEquals(1, wai.mkDir("media/images"));
        assertEquals(1, wai.fileExists("media/images"));
        // A path that climbs out of the files directory is refused with 0 and must create nothing
        // next to it.
        assertEquals(0, wai.mkDir("../escaped"));
        assertFalse(new File(activity.getFilesDir().getParentFile(), "escaped").exists());
        assertEquals(0, wai.fileExists(".."));
    }

    @Test
    public void takeScreenshotGivesAnEighthSizePng() {
        start();
        String base64 = wai.takeScreenshot();
        byte[] png = Base64.decode(base64, Base64.DEFAULT);
        // These are the first two bytes of the PNG signature.
        assertEquals((byte) 0x89, png[0]);
        assertEquals('P', png[1]);
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        // Integer division of the window size, so a width of 100 expects 12.
        assertEquals(activity.getWindow().getDecorView().getWidth() / 8, bitmap.getWidth());
        assertEquals(activity.getWindow().getDecorView().getHeight() / 8, bitmap.getHeight());
    }

    @Test
    public void generateUserTouchEventTouchesTheWebViewDownThenUp() {
        start();
        List<MotionEvent> touches = new ArrayList<>();
        // Events are copied with obtain, because the view may recycle the originals after
        // dispatch.
        webView.setOnTouchListener((v, event) -> touches.add(MotionEvent.obtain(event)));
        wai.generateUserTouchEvent(12, 34);
        idle();
        assertEquals(2, touches.size());
        assertEquals(MotionEvent.ACTION_DOWN, touches.get(0).getAction());
        assertEquals(MotionEvent.ACTION_UP, touches.get(1).getAction());
        assertEquals(12f, touches.get(1).getX(), 0f);
        assertEquals(34f, touches.get(1).getY(), 0f);
    }

    @Test
    public void powerOffDimsAndPowerOnLightsTheScreen() {
        start();
        wai.powerOff();
        idle();
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Power off keeps the window awake with brightness 0, instead of letting the screen turn
        // off.
        assertEquals(0f, lp.screenBrightness, 0f);
        assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        wai.powerOn();
        idle();
        lp = activity.getWindow().getAttributes();
        assertEquals(100f, lp.screenBrightness, 0f);
        assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0);
    }

    @Test
    public void networkInfoGivesTheNamedInterfacesAddresses() throws Exception {
        String name = null;
        String ip = null;
        for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                // Keeps the last interface that has a hardware address and a non-loopback IPv4
                // address, so both getters can be compared with the host's own values.
                if (addr instanceof Inet4Address && !addr.isLoopbackAddress() && intf.getHardwareAddress() != null) {
                    name = intf.getName();
                    ip = addr.getHostAddress();
                }
            }
        }
        start();
        assertEquals(ip, wai.getIpAddress(name));
        String mac = wai.getMacAddress(name);
        assertTrue(mac, mac.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        assertEquals("", wai.getMacAddress("nosuch0"));
        assertEquals("", wai.getIpAddress("nosuch0"));
        // The loopback interface has only loopback addresses, so no address qualifies.
        assertEquals("", wai.getIpAddress("lo"));
    }

    @Test
    public void doRebootStartsTheAppAnew() {
        start();
        wai.doReboot();
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(DSActivity.class.getName(), restart.getComponent().getClassName());
        // CLEAR_TASK on the restart intent replaces the existing task rather than stacking a
        // second activity.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upgradeAndroidAppHandsTheDownloadedApkToTheInstaller() throws Exception {
        byte[] apk = {'P', 'K', 3, 4};
        server.files.put("SelreroDS.apk", apk);
        start();
        wai.upgradeAndroidApp();
        File saved = new File(activity.getFilesDir(), "SelreroDS.apk");
        assertEquals(new String(apk), new String(Files.readAllBytes(saved.toPath())));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer intent must point at the very file the download wrote.
        assertEquals(saved.getPath(), install.getData().getPath());
        assertNotEquals(0, install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
