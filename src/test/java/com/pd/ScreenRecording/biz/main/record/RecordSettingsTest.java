/*
 * Robolectric tests of the record tab's settings rows. Three-way choice rows and switch rows store
 * their values in SPManager and show them again when the tab is rebuilt. The tests also check that
 * the switches keep their own values when MainAct is recreated, and that the float-ball switch
 * starts and stops the ball. When overlays cannot be drawn, that switch asks through a dialog and
 * stays off. showRecordFrag closes the previous host before building a new one, so each rebuilt
 * tab can only show what was stored.
 */
package com.pd.ScreenRecording.biz.main.record;

import static com.pd.ScreenRecording.RecordingHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.RecordingHarness;
import com.pd.ScreenRecording.biz.main.MainAct;
import com.pd.ScreenRecording.sp.SPManager;
import com.pd.ScreenRecording.widgets.dialog.DoubleChoicePicDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class RecordSettingsTest {
    /**
     * The three choice views of a row, indexed 0 to 2.
     */
    private static final int[] CHOICES = {R.id.tv_irs_choice0, R.id.tv_irs_choice1, R.id.tv_irs_choice2};
    private final RecordingHarness h = new RecordingHarness();
    private ActivityController<AppCompatActivity> host;

    @After
    public void tearDown() {
        h.tearDown();
        closeHost();
    }

    private void closeHost() {
        if (host != null) host.pause().stop().destroy();
        // Nulling host keeps tearDown from destroying an activity a second time.
        host = null;
    }

    /** The record tab as it is shown anew. */
    private View showRecordFrag() {
        closeHost();
        host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, RecordFrag.newInstance()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return host.get().findViewById(android.R.id.content);
    }

    private static CompoundButton toggle(View root, int row) {
        // Every settings row holds its own sw_irs view, so the lookup starts from the row.
        return root.findViewById(row).findViewById(R.id.sw_irs);
    }

    @Test
    public void choicesAndSwitchesAreStoredAndShownAgain() {
        h.grantAll();
        for (int row : new int[]{R.id.item_fr_1, R.id.item_fr_2}) {
            for (int choice = 0; choice < 3; choice++) {
                // Each choice is clicked in one fresh tab and read back in another. Example: row
                // item_fr_1, choice 1 must show view 1 with white text and views 0 and 2 without.
                // That makes 2 rows × 3 choices = 6 rounds.
                showRecordFrag().findViewById(row).findViewById(CHOICES[choice]).performClick();
                View again = showRecordFrag().findViewById(row);
                for (int other = 0; other < 3; other++) {
                    int color = ((TextView) again.findViewById(CHOICES[other])).getCurrentTextColor();
                    assertEquals("row " + row + " choice " + choice + " view " + other, other == choice, color == Color.WHITE);
                }
            }
        }

        View root = showRecordFrag();
        // The stored defaults start item_fr_5 on and item_fr_4 off. The checks at the end tie
        // item_fr_5 to openMic and item_fr_4 to frontCamera.
        assertTrue(toggle(root, R.id.item_fr_5).isChecked());
        toggle(root, R.id.item_fr_5).performClick();
        assertFalse(toggle(root, R.id.item_fr_4).isChecked());
        toggle(root, R.id.item_fr_4).performClick();
        root = showRecordFrag();
        assertFalse(toggle(root, R.id.item_fr_5).isChecked());
        assertTrue(toggle(root, R.id.item_fr_4).isChecked());
        assertFalse(SPManager.INSTANCE.openMic());
        assertTrue(SPManager.INSTANCE.frontCamera());
    }

    @Test
    public void switchesKeepTheirOwnStoredValuesWhenTheMainScreenIsRecreated() {
        h.grantAll();
        // The values are mixed (false, false, true), so a switch that showed another row's value
        // after recreation would fail at least one check.
        SPManager.INSTANCE.setShowFloatButton(false);
        SPManager.INSTANCE.setFrontCamera(false);
        SPManager.INSTANCE.setOpenMic(true);
        ActivityController<MainAct> main = Robolectric.buildActivity(MainAct.class).setup();
        // Recreation rebuilds the activity and restores its fragments. The restored switches must
        // show the stored values, and the stored values must stay as they were.
        main.recreate(); // a rotation
        shadowOf(Looper.getMainLooper()).idle();
        View root = main.get().findViewById(android.R.id.content);
        assertFalse(toggle(root, R.id.item_fr_0).isChecked());
        assertFalse(toggle(root, R.id.item_fr_4).isChecked());
        assertTrue(toggle(root, R.id.item_fr_5).isChecked());
        assertFalse(SPManager.INSTANCE.showFloatButton());
        assertFalse(SPManager.INSTANCE.frontCamera());
        assertTrue(SPManager.INSTANCE.openMic());
        main.pause().stop().destroy();
    }

    @Test
    public void floatBallSwitchShowsAndHidesTheBallAndAsksForTheOverlayPermission() {
        h.grantAll();
        SPManager.INSTANCE.setShowFloatButton(false);
        View root = showRecordFrag();
        h.pump();
        // With showFloatButton false, no ball exists yet.
        assertNull(h.ball());

        toggle(root, R.id.item_fr_0).performClick();
        h.pump(); // the service subscribes before the Rx timer's event can reach the main looper
        // waitFor pumps repeatedly until the ball appears.
        waitFor(() -> h.pump().ball() != null);

        toggle(root, R.id.item_fr_0).performClick();
        h.pump();
        assertNull(h.ball());

        // The shadow settings now report that overlays cannot be drawn, so turning the switch on
        // has to go through the permission dialog.
        ShadowSettings.setCanDrawOverlays(false);
        toggle(root, R.id.item_fr_0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DoubleChoicePicDialog dialog = null;
        for (Fragment f : host.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof DoubleChoicePicDialog) dialog = (DoubleChoicePicDialog) f;
        }
        assertNotNull(dialog);
        dialog.getView().findViewById(R.id.btn_dcd_left).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the dialog's left button, the switch stays off. The pause and resume below show
        // that returning to the tab neither stores it as on nor shows the ball.
        assertFalse(toggle(root, R.id.item_fr_0).isChecked());
        host.pause().resume();
        assertFalse(SPManager.INSTANCE.showFloatButton());
        assertNull(h.ball());
    }
}
