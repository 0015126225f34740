/*
 * Checks that the web app's watchdog reloads the page only after the web app stops feeding it, by
 * letting real time pass while the main looper runs.
 */
package com.selrero.signage.digitalsignage;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WatchdogTest extends SignageTestBase {

    private void runFor(long millis, boolean feeding) throws InterruptedException {
        // Feeds about every 100 ms, or not at all, and runs the looper each round so timer work
        // takes place.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            if (feeding) {
                wai.feedWatchdog();
            }
            idle();
            Thread.sleep(100);
        }
        // One last pass catches work that came due during the final sleep.
        idle();
    }

    @Test
    public void webAppIsReloadedOnlyWhenItStopsFeedingTheWatchdog() throws Exception {
        start();
        webView.loadUrl("about:blank");
        wai.startWatchdog(1);
        // Starting twice must still leave a watchdog that feeding keeps quiet.
        wai.startWatchdog(1);
        runFor(2500, true);
        // Feeding throughout 2.5 s with a limit of 1 must keep the blank page.
        assertEquals("about:blank", shadowWebView().getLastLoadedUrl());

        runFor(3500, false);
        // After 3.5 s without feeding, the installed web app must be loaded again.
        assertEquals(webAppUrl(), shadowWebView().getLastLoadedUrl());
    }
}
