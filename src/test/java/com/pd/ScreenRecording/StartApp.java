/*
 * Walks the app from its launch intent to the main screen in steps. Each step builds the newest
 * started activity, gives background threads 50 ms of real time and the main looper 100 ms,
 * accepts a showing agreement dialog, and then takes the next started activity. The walk ends at
 * MainAct or after 200 steps. The http and https proxy properties point at a local socket that
 * answers 503, and they are cleared in finally so later code in the same JVM does not use the
 * closed proxy. The last screen reached is printed as a view tree and drawn to a PNG.
 */
package com.pd.ScreenRecording;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pd.ScreenRecording.biz.main.MainAct;
import com.zenvivel.dtcommon.privacy.AgreementDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

/**
 * Start command (mvn -q test -Dtest=StartApp): starts the launcher activity the way the system
 * does, follows each screen it opens through the splash (accepting the first-run agreement as a
 * user would) into the main screen, prints what that screen shows and writes it to
 * target/main-screen.png. The launch gate's server can't be had: its HTTP goes through a loopback
 * proxy that answers 503, so the gate goes on to the splash.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        com.blankj.utilcode.util.Utils.init(app); // utilcode's provider, which Robolectric does not install
        // Closing the server at the end of the try also ends the proxy thread's accept loop.
        try (ServerSocket proxy = refusingProxy()) {
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity top = null;
            // The walk ends at MainAct or after 200 steps. With a 50 ms sleep per step, that is
            // about 10 s of real waiting at most.
            for (int step = 0; step < 200 && !(top instanceof MainAct); step++) {
                // A null intent means nothing new was started, so the current screen stays on top
                // and only time moves on.
                if (intent != null) {
                    top = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Activity.class), intent).setup().get();
                    System.out.println("screen: " + top.getClass().getSimpleName());
                }
                // The real sleep lets background threads, such as the network call to the proxy,
                // make progress; the idle then runs what they posted to the main thread.
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Dialog dialog = ShadowDialog.getLatestDialog();
                // The dialog is clicked only while it is showing, so a dismissed agreement is not
                // accepted again on a later step.
                if (dialog instanceof AgreementDialog && dialog.isShowing()) {
                    System.out.println("agreement dialog: accepting");
                    dialog.findViewById(com.zenvivel.dtcommon.R.id.btn_agreement_ok).performClick();
                }
                intent = shadowOf(app).getNextStartedActivity();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            System.out.println("top screen: " + top.getClass().getName());
            print(top.getWindow().getDecorView(), "  ");
            View root = top.getWindow().getDecorView();
            try {
                // A decor view with zero width or height makes createBitmap throw. Any failure is
                // printed rather than failing the run.
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                File png = new File("target/main-screen.png");
                try (OutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("picture: " + png.getAbsolutePath());
            } catch (Throwable e) {
                System.out.println("no picture: " + e);
            }
        } finally {
            for (String scheme : new String[]{"http", "https"}) {
                System.clearProperty(scheme + ".proxyHost");
                System.clearProperty(scheme + ".proxyPort");
            }
        }
    }

    private static ServerSocket refusingProxy() throws Exception {
        // Port 0 lets the system pick a free port, which is then written into the proxy
        // properties.
        ServerSocket server = new ServerSocket(0);
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept(); OutputStream out = socket.getOutputStream()) {
                    // One read of up to 4096 bytes takes in the request without parsing it; every
                    // request gets the same 503 reply.
                    socket.getInputStream().read(new byte[4096]);
                    out.write("HTTP/1.1 503 Unavailable\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                } catch (Exception ignored) {
                }
            }
        });
        // As a daemon, the thread does not keep the JVM alive after the test ends.
        thread.setDaemon(true);
        thread.start();
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(server.getLocalPort()));
        }
        return server;
    }

    /** Prints each shown text, and each image's description, indented by nesting. */
    private static void print(View view, String indent) {
        // Invisible and gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are not printed, and images are printed only when they have a content
        // description.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            System.out.println(indent + "image: " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level of nesting adds one space to the indent.
                print(group.getChildAt(i), indent + " ");
            }
        }
    }
}
