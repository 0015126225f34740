/*
 * Robolectric checks of the maker-specific interfaces. The manufacturer set before start decides
 * which interface class DSActivity registers. Tests then watch the sockets, broadcasts and
 * restarts each maker's methods use.
 */
package com.selrero.signage.digitalsignage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MakersTest extends SignageTestBase {

    private List<Intent> broadcasts() {
        // Every broadcast the application has sent during the test, in order.
        return shadowOf(activity.getApplication()).getBroadcastIntents();
    }

    private Intent broadcast(String action) {
        // First broadcast with the action, or null; a missing broadcast then fails the test with a
        // NullPointerException.
        return broadcasts().stream().filter(i -> action.equals(i.getAction())).findFirst().orElse(null);
    }

    @Test
    public void philipsSetSidebarColorSendsASicpPacketToPort5000() throws Exception {
        // An empty manufacturer must select the Philips interface, which the test asserts next.
        ShadowBuild.setManufacturer("");
        // The listener is bound on loopback before start, with a backlog of one, so the
        // interface's connection to port 5000 is accepted.
        try (ServerSocket display = new ServerSocket(5000, 1, InetAddress.getLoopbackAddress())) {
            start();
            assertSame(WebAppInterfacePhilips.class, wai.getClass());
            wai.setSidebarColor(true, 0x10, 0x20, 0xff);
            try (Socket peer = display.accept(); InputStream in = peer.getInputStream()) {
                // readAllBytes returns only after the interface closes its socket, so the packet
                // must be exactly these nine bytes, with the three colour values in the middle.
                assertArrayEquals(new byte[]{0x09, 0x01, 0x00, (byte) 0xf3, 0x01, 0x10, 0x20, (byte) 0xff, 0x05},
                        in.readAllBytes());
            }
        }
    }

    @Test
    public void philipsRebootsAndUpgradesThroughBroadcastsAndAlwaysAutostarts() throws Exception {
        ShadowBuild.setManufacturer("");
        server.files.put("SelreroDS.apk", new byte[]{'P', 'K', 3, 4});
        start();
        wai.setAndroidAutostart(false);
        // Philips reports autostart as on even right after it was switched off.
        assertTrue(wai.getAndroidAutostart());

        wai.doReboot();
        assertEquals(1, broadcasts().stream().filter(i -> "php.intent.action.REBOOT".equals(i.getAction())).count());
        // A Philips reboot is a single broadcast and leaves the activity running.
        assertFalse(activity.isFinishing());

        ((WebAppInterfacePhilips) wai).upgradeAndroidAppSilent();
        File apk = new File(activity.getFilesDir(), "SelreroDS.apk");
        assertEquals(4, apk.length());
        Intent update = broadcast("php.intent.action.UPDATE_APK");
        assertEquals(apk.getAbsolutePath(), update.getStringExtra("filePath"));
        assertEquals(BuildConfig.APPLICATION_ID, update.getStringExtra("packageName"));
    }

    @Test
    public void benqRebootSendsSetDeviceThenRestartsAndLeavesPowerAlone() {
        start();
        // Built directly, so the BenQ behaviour is tested whatever the registered interface is.
        WebAppInterfaceBenQ benq = new WebAppInterfaceBenQ(activity, new DownloadManager(activity));
        benq.powerOff();
        assertEquals(0, broadcasts().size());

        benq.doReboot();
        // The reboot broadcast carries a functionType of 3, and the app also restarts itself as on
        // generic devices.
        assertEquals(3, broadcast("com.benq.remotesetting.action.SET_DEVICE").getIntExtra("functionType", -1));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(DSActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
