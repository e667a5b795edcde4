/*
 * Robolectric tests that drive the main screen, settings, the permission screen and the
 * capture-consent screen by clicking their views, then read what the clicks caused. The results
 * are read from the application shadow's queue of started activities and services, from the latest
 * alert dialog, or from a fragment manager. Where a screen asks for a permission, the test builds
 * the UtilsTransActivity it started and answers it with onRequestPermissionsResult, as the system
 * dialog would. Delayed work is run by idling the main looper for a given time. Each test builds
 * its own activities.
 */
package com.pd.ScreenRecording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;
import androidx.viewpager2.widget.ViewPager2;

import com.blankj.utilcode.util.UtilsTransActivity;
import com.pd.ScreenRecording.biz.capture_permission.CapturePermissionAct;
import com.pd.ScreenRecording.biz.main.MainAct;
import com.pd.ScreenRecording.biz.permission_details.PermissionDetailsAct;
import com.pd.ScreenRecording.biz.settings.SettingAct;
import com.pd.ScreenRecording.services.floating_service.FloatingService;
import com.pd.ScreenRecording.services.recording_service.RecordingService;
import com.pd.ScreenRecording.sp.SPManager;
import com.pd.ScreenRecording.widgets.dialog.DoubleChoicePicDialog;
import com.zenvivel.dtcommon.privacy.AgreementActivity;
import com.zenvivel.dtcommon.privacy.PrivacyPolicyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

/** The main screen, settings, the permission screen and the capture-consent screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The application whose shadow records granted permissions and the activities and services the
     * code starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void initUtilcode() {
        // What utilcode's provider does at start-up; Robolectric installs no manifest providers.
        com.blankj.utilcode.util.Utils.init(app);
    }

    /**
     * Runs main-looper tasks that fall due within the given time, so work posted with a delay of
     * up to that many milliseconds has run when it returns.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Takes the next started activity off the queue and fails if there is none. It returns the
     * component class name, or the action when the intent names no component, such as an implicit
     * intent.
     */
    private String nextStarted() {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        return next.getComponent() == null ? next.getAction() : next.getComponent().getClassName();
    }

    /**
     * Each settings row holds its current value in a child tv_siv_right, so the row id finds the
     * row and that child gives the shown text.
     */
    private static String text(Activity activity, int rowId) {
        return ((TextView) activity.findViewById(rowId).findViewById(R.id.tv_siv_right)).getText().toString();
    }

    @Test
    public void mainTabsSwitchPagesAndGearOpensSettings() {
        ActivityController<MainAct> controller = Robolectric.buildActivity(MainAct.class).setup();
        MainAct main = controller.get();
        ViewPager2 pager = main.findViewById(R.id.vp_am);
        assertEquals(0, pager.getCurrentItem());
        // A tab click moves the pager: tab1 goes to page 1, and tab0 goes back to page 0.
        main.findViewById(R.id.iv_am_tab1).performClick();
        assertEquals(1, pager.getCurrentItem());
        main.findViewById(R.id.iv_am_tab0).performClick();
        assertEquals(0, pager.getCurrentItem());

        main.findViewById(R.id.iv_am_config).performClick();
        assertEquals(SettingAct.class.getName(), nextStarted());
        controller.destroy();
    }

    @Test
    public void mainScreenOpenedAgainBeforeTheFormerIsDestroyedGetsTabsOfItsOwn() {
        // The first screen is still alive while the second is set up. The check is that the second
        // screen's first fragment belongs to the second activity, not to the former one.
        ActivityController<MainAct> former = Robolectric.buildActivity(MainAct.class).setup();
        MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
        assertSame(main, main.getSupportFragmentManager().getFragments().get(0).getActivity());
        former.destroy();
    }

    @Test
    public void settingsShowVersionAndStorageAndStoreFrameAndCountdownChoices() {
        ActivityController<SettingAct> controller = Robolectric.buildActivity(SettingAct.class).setup();
        SettingAct settings = controller.get();
        TextView version = settings.findViewById(R.id.tv_as_app_version);
        assertTrue(version.getText().toString().endsWith("1.1.1"));
        // The storage row must start with a digit, as a size does; the unit after it is not
        // checked.
        assertTrue(text(settings, R.id.siv_as_storage).matches("\\d+.*"));

        settings.findViewById(R.id.siv_as_frame).performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // The label at index 2 is read before the click, so the test compares against whatever the
        // list shows and holds for any set of choices.
        String chosen = list.getListView().getAdapter().getItem(2).toString();
        shadowOf(list).clickOnItem(2);
        assertEquals(chosen, SPManager.INSTANCE.frameSetting());
        // The row is read again after a pause and resume cycle.
        controller.pause().resume();
        assertEquals(chosen, text(settings, R.id.siv_as_frame));

        // Without the overlay permission a countdown is not stored: the permission is asked first.
        String countdown = SPManager.INSTANCE.countdown();
        settings.findViewById(R.id.siv_as_countdown).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(countdown, SPManager.INSTANCE.countdown());
        // 100 ms lets the posted permission request show. The first fragment must then be the
        // choice dialog, not a stored countdown.
        idle(100);
        Fragment asked = settings.getSupportFragmentManager().getFragments().get(0);
        assertTrue(asked instanceof DoubleChoicePicDialog);

        // With the overlay granted, the choice at index 3 is stored and shown.
        ShadowSettings.setCanDrawOverlays(true);
        settings.findViewById(R.id.siv_as_countdown).performClick();
        list = ShadowAlertDialog.getLatestAlertDialog();
        chosen = list.getListView().getAdapter().getItem(3).toString();
        shadowOf(list).clickOnItem(3);
        assertEquals(chosen, SPManager.INSTANCE.countdown());
        controller.pause().resume();
        assertEquals(chosen, text(settings, R.id.siv_as_countdown));
    }

    @Test
    public void settingsFeedbackRatingAndPolicyLinksOpenTheirTargets() {
        SettingAct settings = Robolectric.buildActivity(SettingAct.class).setup().get();
        settings.findViewById(R.id.rl_as_feedback).performClick();
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        settings.findViewById(R.id.rl_as_appraise).performClick();
        Intent rate = shadowOf(app).getNextStartedActivity();
        // The rating link's URI must end with this app's package name.
        assertTrue(rate.getData().toString().endsWith(app.getPackageName()));

        TextView policy = settings.findViewById(R.id.tv_as_policy2);
        // The policy text must carry exactly two links. Both are clicked before either start is
        // read, so the order of the two started screens is not fixed and either order passes.
        ClickableSpan[] links = ((Spanned) policy.getText()).getSpans(0, policy.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(policy);
        links[1].onClick(policy);
        String first = nextStarted();
        String second = nextStarted();
        assertTrue(first.equals(AgreementActivity.class.getName()) && second.equals(PrivacyPolicyActivity.class.getName())
                || second.equals(AgreementActivity.class.getName()) && first.equals(PrivacyPolicyActivity.class.getName()));
    }

    /**
     * Gives the resource id the row's status image was created from, so the test can tell the ok
     * icon from the error icon.
     */
    private static int statusIcon(Activity activity, int rowId) {
        ImageView status = activity.findViewById(rowId).findViewById(R.id.iv_ips_status);
        return shadowOf(status.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void permissionScreenShowsStatesAsksOnTapAndStartsFloatingServiceOnOverlayGrant() {
        // Only the camera is granted before the screen is built, so only the camera row starts as
        // ok.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PermissionDetailsAct screen = Robolectric.buildActivity(PermissionDetailsAct.class).setup().get();
        assertEquals(R.mipmap.ic_permission_ok, statusIcon(screen, R.id.piv_apd_camera));
        assertEquals(R.mipmap.ic_permission_error, statusIcon(screen, R.id.piv_apd_audio));
        assertEquals(R.mipmap.ic_permission_error, statusIcon(screen, R.id.piv_apd_storage));
        assertEquals(R.mipmap.ic_permission_error, statusIcon(screen, R.id.piv_apd_overlay));

        // A tap asks for the permission; the answer is shown on the row.
        screen.findViewById(R.id.piv_apd_audio).performClick();
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(UtilsTransActivity.class.getName(), ask.getComponent().getClassName());
        // The permission is granted before the result arrives, so a recheck made while handling
        // the result finds it granted.
        Activity asking = Robolectric.buildActivity(UtilsTransActivity.class, ask).setup().get();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        asking.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // 500 ms lets the screen's posted refresh run before the icon is read.
        idle(500);
        assertEquals(R.mipmap.ic_permission_ok, statusIcon(screen, R.id.piv_apd_audio));

        // Overlay granted in the system screen: the row turns ok and the float ball service starts.
        screen.findViewById(R.id.piv_apd_overlay).performClick();
        ask = shadowOf(app).getNextStartedActivity();
        ActivityController<UtilsTransActivity> overlay =
                Robolectric.buildActivity(UtilsTransActivity.class, ask).setup();
        // The overlay flag is set before the system screen's result comes back, so the result
        // handler sees the grant.
        ShadowSettings.setCanDrawOverlays(true);
        Intent system = shadowOf(overlay.get()).getNextStartedActivityForResult().intent;
        shadowOf(overlay.get()).receiveResult(system, Activity.RESULT_OK, null);
        overlay.pause().stop().destroy();
        idle(500);
        assertEquals(R.mipmap.ic_permission_ok, statusIcon(screen, R.id.piv_apd_overlay));
        // The floating service's action follows the stored float-button setting: show when it is
        // on, hide when it is off.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(FloatingService.class.getName(), service.getComponent().getClassName());
        assertEquals(SPManager.INSTANCE.showFloatButton() ? FloatingService.FLOAT_BALL_SHOW
                : FloatingService.FLOAT_BALL_HIDE, service.getAction());
    }

    @Test
    public void captureScreenAsksForConsentAndHandsItToRecordingService() {
        // All four permissions are granted, so the screen goes straight to the consent request
        // with code 44.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA);
        Intent start = new Intent(app, CapturePermissionAct.class);
        CapturePermissionAct screen = Robolectric.buildActivity(CapturePermissionAct.class, start).setup().get();
        idle(100);
        org.robolectric.shadows.ShadowActivity.IntentForResult consent =
                shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull(consent);
        assertEquals(44, consent.requestCode);

        // Any intent serves as the returned data here; the test only checks that the recording
        // service starts and the screen finishes.
        Intent token = new Intent("projection-token");
        shadowOf(screen).receiveResult(consent.intent, Activity.RESULT_OK, token);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(RecordingService.class.getName(), service.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void captureScreenClosesWithoutConsentWhenPermissionsAreDenied() {
        // Nothing is granted, so the screen first asks for permissions through UtilsTransActivity.
        CapturePermissionAct screen = Robolectric.buildActivity(CapturePermissionAct.class).setup().get();
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(UtilsTransActivity.class.getName(), ask.getComponent().getClassName());
        Activity asking = Robolectric.buildActivity(UtilsTransActivity.class, ask).setup().get();
        asking.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle(500);
        assertTrue(screen.isFinishing());
        // Drains every start-for-result; none may be the consent request with code 44.
        for (org.robolectric.shadows.ShadowActivity.IntentForResult started;
             (started = shadowOf(screen).getNextStartedActivityForResult()) != null; ) {
            assertTrue(started.requestCode != 44);
        }
        // A denial must start no service.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }
}
