/*
 * Each test gets a fresh signage server serving web app version "1" before the test runs, and
 * stops it afterwards. start builds DSActivity and picks out its WebView and registered interface,
 * which tests then drive; idle runs the main looper's queued work.
 */
package com.selrero.signage.digitalsignage;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Starts DSActivity as the launcher would, against a signage server on this machine. */
abstract class SignageTestBase {
    /**
     * All four are set per test; the last three are null until start runs.
     */
    SignageServer server;
    DSActivity activity;
    WebView webView;
    WebAppInterface wai;

    @Before
    public void startServer() throws Exception {
        server = new SignageServer();
        server.webApp("1", "<html>v1</html>");
    }

    @After
    public void stopServer() {
        server.close();
    }

    void start() {
        // setup runs the activity through create, start and resume, as a launch would.
        activity = Robolectric.buildActivity(DSActivity.class).setup().get();
        webView = webViewOf(activity);
        // The interface object the activity registered on its WebView under the name "SelreroDS".
        wai = (WebAppInterface) shadowWebView().getJavascriptInterface("SelreroDS");
    }

    /** The WebView that DSActivity shows as its content. */
    static WebView webViewOf(DSActivity activity) {
        // The first child of the content frame, where DSActivity puts its WebView.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    ShadowWebView shadowWebView() {
        return shadowOf(webView);
    }

    String webAppUrl() {
        // The URL of the installed web app's index page, with the query the app adds.
        return "file://" + activity.getFilesDir() + "/webapp/index.html?androidNative";
    }

    static void idle() {
        // Runs all tasks posted to the main looper so far, such as work the interface posts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
