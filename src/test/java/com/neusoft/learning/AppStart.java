/*
 * Starts the app the way the launcher would under Robolectric and prints the resulting view tree.
 * HTTP is routed to a LocalServer through the JVM proxy properties. The manifest's launch intent
 * is resolved to its Activity class, that activity is taken through setup, and the main looper is
 * pumped until the router request reaches the server. The view tree is then printed depth-first,
 * one line per view.
 */
package com.neusoft.learning;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: launches the manifest's launcher activity on Robolectric and prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Saved so that the finally block can put the previous value back.
        String proxyPort = System.getProperty("http.proxyPort");
        try (LocalServer server = new LocalServer()) {
            // Clients that use the default ProxySelector now send plain HTTP to the local server,
            // whatever host the URL names.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // getLaunchIntentForPackage resolves the MAIN/LAUNCHER activity declared in the
            // manifest. Its class is loaded and checked to be an Activity subclass.
            Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() runs create, start, postCreate, resume and visible in order.
            Activity activity = Robolectric.buildActivity(type, launch).setup().get();
            // The server sets routerQuery when /mobile/router is requested. The wait fails after
            // 10 s if that request never comes.
            LocalServer.await(() -> server.routerQuery != null);
            System.out.println("activity: " + activity.getClass().getName());
            print(activity.getWindow().getDecorView(), "");
        } finally {
            if (proxyPort == null) System.clearProperty("http.proxyPort"); else System.setProperty("http.proxyPort", proxyPort);
        }
    }

    private static void print(View view, String indent) {
        String id = "";
        try {
            // getResourceEntryName throws NotFoundException for ids that have no resource entry,
            // such as ids generated at runtime. The catch leaves the id part empty.
            id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException ignored) {
        }
        // A visible view prints nothing here; GONE and INVISIBLE are told apart.
        String visibility = view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " gone" : " invisible";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // For a WebView, the printed page is the last URL recorded by its shadow.
        String page = view instanceof WebView ? " page=" + shadowOf((WebView) view).getLastLoadedUrl() : "";
        System.out.println(indent + view.getClass().getName() + id + visibility + text + page);
        // Child views are printed with two more spaces of indent per level of depth.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
