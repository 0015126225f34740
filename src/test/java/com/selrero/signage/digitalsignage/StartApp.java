/*
 * Starts a local Python server, points the app at it and launches DSActivity. Each line of the
 * calls file then becomes a reflective call on the registered interface, with the result printed.
 * Main-looper work runs after every call, and a "wait N" line keeps it running for N seconds. The
 * Python process is stopped at the end, even when a call throws.
 */
package com.selrero.signage.digitalsignage;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start (README): the host's part. It serves stubs/server with Python's http.server on 127.0.0.1 as the
 * signage server, opens DSActivity under Robolectric as the launcher would, then makes the web app's calls,
 * read one a line from -Dcalls (default stubs/calls.txt), on the interface that DSActivity registered on its
 * WebView, since Robolectric's WebView runs no JavaScript. -Dmaker and -Dmodel give Build.MANUFACTURER and
 * Build.MODEL. Its name matches none of surefire's patterns, so the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * A word is either quoted text, captured without the quotes, or a run of non-space characters;
     * `writeToFile "a b.txt" x` yields writeToFile, a b.txt and x.
     */
    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        if (System.getProperty("maker") != null) {
            ShadowBuild.setManufacturer(System.getProperty("maker"));
        }
        if (System.getProperty("model") != null) {
            ShadowBuild.setModel(System.getProperty("model"));
        }
        int port;
        // Opens and closes a socket on port 0 only to learn a free port number for Python.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Process server = new ProcessBuilder("python3", "-m", "http.server", "" + port, "--bind", "127.0.0.1",
                "--directory", "stubs/server").redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try {
            // DSActivity reads baseUrl once it starts, so the server must accept connections
            // first.
            waitForServer(port);
            Configuration.baseUrl = "http://127.0.0.1:" + port + "/";
            DSActivity activity = Robolectric.buildActivity(DSActivity.class).setup().get();
            WebView webView = SignageTestBase.webViewOf(activity);
            Object wai = shadowOf(webView).getJavascriptInterface("SelreroDS");
            System.out.println("Interface: " + wai.getClass().getSimpleName());
            for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "stubs/calls.txt")))) {
                List<String> words = new ArrayList<>();
                // {base} is replaced before splitting, so a line can name server URLs without
                // knowing the port.
                Matcher m = WORD.matcher(line.replace("{base}", Configuration.baseUrl));
                while (m.find()) {
                    words.add(m.group(1) != null ? m.group(1) : m.group(2));
                }
                // Blank lines and lines whose first word starts with # are skipped.
                if (words.isEmpty() || words.get(0).startsWith("#")) {
                    continue;
                }
                if (words.get(0).equals("wait")) {
                    runMainLooper(Long.parseLong(words.get(1)) * 1000);
                    continue;
                }
                Object result = call(wai, words.get(0), words.subList(1, words.size()));
                // With 0 the do-while still runs one idle pass, so work a call posted runs before
                // its result prints.
                runMainLooper(0);
                System.out.println("CALL " + line.trim() + " -> " + result);
            }
            System.out.println("WebView last loaded: " + shadowOf(webView).getLastLoadedUrl());
        } finally {
            server.destroy();
        }
    }

    private static Object call(Object target, String name, List<String> args) throws Exception {
        // The first public method with this name and argument count wins; overloads of equal count
        // are not told apart.
        for (Method method : target.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (method.getName().equals(name) && types.length == args.size()) {
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    String arg = args.get(i);
                    // int and boolean parameters are parsed from the text, and every other type
                    // gets the raw string; "abc" for an int throws NumberFormatException.
                    values[i] = types[i] == int.class ? Integer.parseInt(arg)
                            : types[i] == boolean.class ? (Object) Boolean.parseBoolean(arg) : arg;
                }
                return method.invoke(target, values);
            }
        }
        throw new NoSuchMethodException(name + " with " + args.size() + " arguments");
    }

    private static void runMainLooper(long millis) throws InterruptedException {
        // Idles every 50 ms until the time is up, real time rather than Robolectric's clock.
        long end = System.currentTimeMillis() + millis;
        do {
            SignageTestBase.idle();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    private static void waitForServer(int port) throws InterruptedException {
        // Tries up to 100 times, 100 ms apart, so about ten seconds before giving up.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("The signage server's stand-in did not start on port " + port);
    }
}
