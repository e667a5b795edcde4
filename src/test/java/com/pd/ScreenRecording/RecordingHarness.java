package com.pd.ScreenRecording;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.bratalia.screenrecord.library.recorder.ScreenRecorderManage;
import com.pd.ScreenRecording.base.BaseApp;
import com.pd.ScreenRecording.biz.capture_permission.CapturePermissionAct;
import com.pd.ScreenRecording.services.floating_service.FloatingService;
import com.pd.ScreenRecording.services.recording_service.RecordingService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app's two services as the system would: every startService the code makes is handed to
 * the one instance of its service. Also grants what a user grants (permissions, overlay, screen
 * capture consent) and gives the device an AVC and an AAC encoder.
 */
public class RecordingHarness {
    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceController<RecordingService> recording;
    public ServiceController<FloatingService> floating;

    public RecordingHarness grantAll() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA);
        ShadowSettings.setCanDrawOverlays(true);
        ShadowMediaCodecList.addCodec(encoder("test.avc", MediaFormat.MIMETYPE_VIDEO_AVC,
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1088)));
        ShadowMediaCodecList.addCodec(encoder("test.aac", MediaFormat.MIMETYPE_AUDIO_AAC,
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2)));
        return this;
    }

    private static MediaCodecInfo encoder(String name, String mime, MediaFormat format) {
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(true)
                        .setColorFormats(mime.startsWith("video") ? new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface} : null)
                        .build())
                .build();
    }

    /**
     * Delivers every pending startService to its service, until none is left. A start made before
     * a message was queued on the main thread reaches its service first, as on a device.
     */
    public RecordingHarness pump() {
        for (int i = 0; i < 50; i++) {
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                shadowOf(Looper.getMainLooper()).idle();
                intent = shadowOf(app).getNextStartedService();
            }
            if (intent == null) {
                return this;
            }
            String cls = intent.getComponent().getClassName();
            if (cls.equals(RecordingService.class.getName())) {
                if (recording == null) {
                    recording = Robolectric.buildService(RecordingService.class, intent).create();
                }
                recording.withIntent(intent).startCommand(0, i);
            } else if (cls.equals(FloatingService.class.getName())) {
                if (floating == null) {
                    floating = Robolectric.buildService(FloatingService.class, intent).create();
                }
                floating.withIntent(intent).startCommand(0, i);
            }
        }
        throw new AssertionError("services keep starting each other");
    }

    /** The user's consent on the screen-capture dialog that the given activity opened. */
    public static void consentToCapture(Activity activity) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, projectionData());
    }

    /** The data a granted capture request returns: it carries the projection's binder. */
    public static Intent projectionData() {
        Binder binder = new Binder();
        try {
            Class<?> type = Class.forName("android.media.projection.IMediaProjection");
            Object projection = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type, IInterface.class},
                    (proxy, method, args) -> {
                        if (method.getName().equals("asBinder")) return binder;
                        Class<?> r = method.getReturnType();
                        if (r == boolean.class) return false;
                        if (r == int.class) return 0;
                        return null;
                    });
            binder.attachInterface((IInterface) projection, type.getName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    /** The windows the app put over other apps. */
    public List<View> overlays() {
        shadowOf(Looper.getMainLooper()).idle();
        WindowManager wm = (WindowManager) BaseApp.Companion.getContext().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /** The float ball's window, or null while it is not shown. */
    public ViewGroup ball() {
        for (View v : overlays()) {
            if (v instanceof FrameLayout && ((FrameLayout) v).getChildAt(1) instanceof TextView) return (ViewGroup) v;
        }
        return null;
    }

    /** Taps the ball and returns the item views of the menu it opens. */
    public List<ImageView> openMenu() {
        tap(ball());
        List<ImageView> items = new ArrayList<>();
        for (View v : overlays()) {
            if (v instanceof LinearLayout) {
                for (int i = 0; i < ((LinearLayout) v).getChildCount(); i++) items.add((ImageView) ((LinearLayout) v).getChildAt(i));
            }
        }
        return items;
    }

    /** A finger put down and lifted at the middle of the view. */
    public static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background threads and the main thread run until the condition holds (at most 10 s). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    /** The resource an image view shows. */
    public static int shownRes(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /** Consents on the capture screen that the service opened, then lets the services run. */
    public RecordingHarness consent() {
        Intent consent = shadowOf(app).getNextStartedActivity();
        if (consent == null || !consent.getComponent().getClassName().equals(CapturePermissionAct.class.getName())) {
            throw new AssertionError("capture consent not asked: " + consent);
        }
        consentToCapture(Robolectric.buildActivity(CapturePermissionAct.class, consent).setup().get());
        return pump();
    }

    public ScreenRecorderManage.RecordingState state() {
        return RecordingService.getRecordingState();
    }

    /** Leaves no recording, service or event subscriber behind for the next test. */
    public void tearDown() {
        ScreenRecorderManage.Companion.getInstance().stopRecording();
        shadowOf(Looper.getMainLooper()).idle();
        if (floating != null) floating.destroy();
        if (recording != null) recording.destroy();
    }
}
