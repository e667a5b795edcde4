/*
 * Covers the install path that follows a finished download, plus ROM name detection and the
 * install permission fragment. Each install test downloads a file from a LoopbackServer and
 * registers a parsed archive for that file's path with the shadow package manager. It then checks
 * which activity the module starts and which events the recording handler gets. setUp must wire
 * the context and handler before any download, and tearDown closes the server.
 */
package com.ss.android.socialbase.appdownloader;

import static com.ss.android.socialbase.appdownloader.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.ss.android.socialbase.appdownloader.env.RomDetector;
import com.ss.android.socialbase.appdownloader.view.InstallPermissionFragment;
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.downloader.Downloader;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

/** Installing a downloaded APK, and the device checks around it. */
@RunWith(RobolectricTestRunner.class)
public class ApkInstallTest {
    private static final String PKG = "com.example.game";
    private Application app;
    private LoopbackServer server;
    private TestSupport.RecordingHandler handler;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DownloadComponentManager.setAppContext(app);
        handler = new TestSupport.RecordingHandler();
        DownloadConfigHolder.getInstance().setNotificationHandler(handler);
        // The body's bytes do not matter: the archive info each test needs comes from
        // setPackageArchiveInfo.
        server = new LoopbackServer(new byte[4096]);
        // FileProvider keeps its folders per authority for the process; each test has its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Builds the minimal PackageInfo used both as a parsed archive and as an installed package;
     * applicationInfo carries the same package name.
     */
    private static PackageInfo packageInfo(String pkg, int versionCode) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionCode = versionCode;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        return pi;
    }

    /** Downloads name as the APK of PKG; the file parses as archivePkg at version 3. */
    private DownloadInfo download(String name, String archivePkg, boolean autoInstall) throws Exception {
        // The path has to be where the engine saves the task under the default download folder, so
        // the shadow's archive info is found for that file.
        String path = new File(ApkInstallHelper.getDefaultDownloadPath(), name).getPath();
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(path, packageInfo(archivePkg, 3));
        int id = DownloadConfigHolder.getInstance().addDownloadTask(
                new DownloadRequestBuilder(app, server.url("/" + name)).name(name).packageName(PKG)
                        .setAutoInstall(autoInstall));
        DownloadInfo info = Downloader.getInstance(app).getDownloadInfo(id);
        // Waits for status -3, the status AppDownloadTest asserts once a download has succeeded.
        waitFor(() -> info.getStatus() == -3);
        return info;
    }

    private Intent nextStartedActivity() throws Exception {
        Intent[] started = new Intent[1];
        // getNextStartedActivity takes the intent off the shadow's queue, so the array cell keeps
        // it for the return; polling goes on while nothing has started.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void finishedDownloadInstallsThroughFileProviderAndSendsItsEvent() throws Exception {
        // With autoInstall true, the finished download alone starts the install, without any call
        // from the test.
        download("game.apk", PKG, true);
        Intent install = nextStartedActivity();
        Uri uri = install.getData();
        assertEquals("content", uri.getScheme());
        assertEquals(DownloadConfigHolder.getInstance().getFileProviderAuthority(), uri.getAuthority());
        // The installer gets a content uri under the module's FileProvider authority, read
        // permission on it and a MIME type, instead of a file path.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertNotNull(install.getType());
        waitFor(() -> handler.events.contains("1:" + PKG));
    }

    @Test
    public void installOpensTheAppWhenTheInstalledCopyIsAsNew() throws Exception {
        // The installed copy has version 3, the same version the downloaded archive parses as, and
        // PKG has a resolvable launcher activity.
        shadowOf(app.getPackageManager()).installPackage(packageInfo(PKG, 3));
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = PKG;
        launcher.activityInfo.name = PKG + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PKG), launcher);
        DownloadInfo info = download("same.apk", PKG, false);

        // In this case startInstall returns 1 and starts PKG's launcher activity rather than an
        // installer.
        assertEquals(1, ApkInstallHelper.startInstall(app, info.getId(), false));
        Intent open = nextStartedActivity();
        assertEquals(PKG, open.getComponent().getPackageName());
    }

    @Test
    public void apkOfAnotherPackageIsReportedAndHeldBack() throws Exception {
        // intercept makes isInstallEventEnabled return true. The archive parses as com.other.app
        // while the task expects PKG, so the handler records event 8 with both names and no
        // activity is started.
        handler.intercept = true;
        DownloadInfo info = download("other.apk", "com.other.app", false);

        ApkInstallHelper.startInstall(app, info.getId(), false);
        waitFor(() -> handler.events.contains("8:" + PKG + "!=com.other.app"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void clickOnAFinishedDownloadInstallsIt() throws Exception {
        DownloadInfo info = download("click.apk", PKG, false);
        // A click dispatched for a finished task, with auto install off, still starts the
        // content-uri install and records event 3 for PKG.
        DownloadHandlerService.dispatchDownloadStatus(app, info, handler, null);
        assertEquals("content", nextStartedActivity().getData().getScheme());
        waitFor(() -> handler.events.contains("3:" + PKG));
    }

    @Test
    public void unknownMakerWithoutRomPropertiesIsReportedByItsNameInCapitals() throws Exception {
        Field detected = RomDetector.class.getDeclaredField("romName");
        detected.setAccessible(true);
        detected.set(null, null); // detection runs once a process: run it anew for this device
        // The manufacturer has spaces around it, so the expected "ACME" shows the name is trimmed
        // and upper-cased. With no ROM properties, version and raw value come back empty.
        ShadowBuild.setManufacturer(" Acme ");
        assertEquals("ACME", RomDetector.getRomName());
        assertEquals("", RomDetector.getRomVersion());
        assertEquals("", RomDetector.getRomRawValue());
    }

    @Test
    public void installPermissionScreenOpensTheUnknownSourcesSetting() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        InstallPermissionFragment fragment = new InstallPermissionFragment();
        // commitNow attaches the fragment at once, so it has a host activity before
        // launchPermissionPage asks for a result.
        host.getFragmentManager().beginTransaction().add(fragment, "permission").commitNow();
        fragment.launchPermissionPage();
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(1000, request.requestCode);
        // Matches any extra whose value is the app's package name, without relying on the key the
        // module uses.
        assertTrue(request.intent.getExtras().keySet().stream()
                .anyMatch(k -> app.getPackageName().equals(request.intent.getExtras().get(k))));
        // Returns the result with the same request code 1000 to run the fragment's result path;
        // the test needs only that it does not throw.
        fragment.onActivityResult(1000, Activity.RESULT_OK, null);
    }
}
