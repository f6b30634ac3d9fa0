/*
 * Support code that the tests share, plus a runner for trying a call by hand. open builds the
 * host's intent, runs the activity through setup, and then fires surfaceCreated itself, since
 * Robolectric's fake holder only collects the callbacks. runUntil advances the paused main looper
 * by the real time that has passed, so delayed SDK callbacks fire as they would on a device.
 * shownButtons reduces the screen to its visible button labels, which the tests compare as
 * strings. start prints what a call shows for a serial given by system properties.
 */
package com.teldarel.hik_flutter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.hikvision.cloud.sdk.core.TalkCallInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.Instant;
import java.util.function.BooleanSupplier;

import l8.AppConfig;
import l8.IntercomManager;

/**
 * The start: does the host's part (Android, and the app that loads this module) and no more. It opens
 * VideoTalkActivity for a door station's call under Robolectric and runs it in step with the real clock.
 * <pre>mvn -q test -Dtest=VideoTalkStart -Drobolectric.logging=stdout -Dhik.serial=D12345678 -Dhik.seconds=10</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class VideoTalkStart {

    /** Opens the call screen as the host app does, and brings its surface up as Android does. */
    public static ActivityController<VideoTalkActivity> open(String deviceSerial) {
        // data carries the device serial the screen polls; holderId and deviceId are what the
        // tests expect to reach the gate controller.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoTalkActivity.class)
                .putExtra("data", new TalkCallInfo(deviceSerial))
                .putExtra("holderId", "holder-1")
                .putExtra("deviceId", "device-1");
        // setup runs create, start, post-create, resume and makes the window visible.
        ActivityController<VideoTalkActivity> controller =
                Robolectric.buildActivity(VideoTalkActivity.class, intent).setup();
        SurfaceView surfaceView = controller.get().findViewById(R.id.videotalk_id_surface_v);
        // Only callbacks added during setup are fired here, so the screen must register its
        // surface callback by onResume.
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surfaceView.getHolder());
        }
        return controller;
    }

    /** Runs the main looper in step with the real clock until done holds or the time is up. */
    public static boolean runUntil(BooleanSupplier done, Duration most) {
        // The paused looper never advances by itself; each pass below moves it forward.
        ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
        Instant last = Instant.now();
        Instant end = last.plus(most);
        while (!done.getAsBoolean()) {
            // Time runs out only once last is strictly after end, so even a zero duration gets one
            // pass.
            if (last.isAfter(end)) {
                return false;
            }
            // Waits up to 50 ms for work posted from other threads, such as the polling thread.
            looper.poll(50);
            Instant now = Instant.now();
            // Moves the fake clock forward by the real time elapsed, running the postDelayed tasks
            // that fall due. For example, a 100 ms SDK round trip fires on about the second or
            // third pass.
            looper.idleFor(Duration.between(last, now));
            last = now;
        }
        return true;
    }

    /** The texts of the visible call buttons. */
    public static String shownButtons(VideoTalkActivity activity) {
        // Labels come in the fixed order answer, reject, hang-up, open gate, joined by spaces. If
        // none are visible the result is an empty string.
        StringBuilder shown = new StringBuilder();
        for (Button button : new Button[]{activity.answerButton, activity.rejectButton,
                activity.hangupButton, activity.openGateButton}) {
            if (button.getVisibility() == View.VISIBLE) {
                shown.append(button.getText()).append(' ');
            }
        }
        return shown.toString().trim();
    }

    @Test
    public void start() {
        // Prints gate requests instead of opening anything.
        IntercomManager.instance.setController(arg -> System.out.println("open gate: " + arg));
        AppConfig.appId = System.getProperty("hik.appId", "app");
        ActivityController<VideoTalkActivity> controller = open(System.getProperty("hik.serial", "D12345678"));
        VideoTalkActivity activity = controller.get();
        System.out.println("title: " + activity.getActionBar().getTitle());
        // An array lets the lambda advance the count. Only the latest toast's text can be read, so
        // several toasts that appear within one pass all print that latest text.
        int[] toasts = {0};
        runUntil(() -> {
            for (; toasts[0] < ShadowToast.shownToastCount(); toasts[0]++) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            // Never done, so the run lasts the full hik.seconds.
            return false;
        }, Duration.ofSeconds(Long.getLong("hik.seconds", 10)));
        System.out.println("status log:" + activity.statusTextView.getText());
        System.out.println("buttons: " + shownButtons(activity));
        controller.pause().stop().destroy();
    }
}
