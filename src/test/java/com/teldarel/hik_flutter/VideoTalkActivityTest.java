/*
 * Robolectric tests of the call screen that drive it through VideoTalkStart, with the SDK's
 * delayed callbacks run on the main looper in real time. The helpers build on each other. screen
 * opens a new call, open waits for it to ring, answer clicks answer and waits for the audio
 * permission request, permit returns that request's result, and live answers with a grant and
 * waits for the on-call buttons. Each test uses a fresh device serial because CloudOpenSDK keeps
 * every serial's call state in its singleton, so a reused serial could already be idle or on call.
 * Opened screens are torn down after each test so their polling ends.
 */
package com.teldarel.hik_flutter;

import static com.teldarel.hik_flutter.VideoTalkStart.runUntil;
import static com.teldarel.hik_flutter.VideoTalkStart.shownButtons;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import com.hikvision.cloud.sdk.CloudOpenSDK;
import com.hikvision.cloud.sdk.core.CloudOpenSDKListener;
import com.hikvision.cloud.sdk.core.CloudVideoPlayer;
import com.hikvision.cloud.sdk.core.OnCommonCallBack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import l8.AppConfig;
import l8.IntercomManager;

@RunWith(RobolectricTestRunner.class)
public class VideoTalkActivityTest {
    /**
     * Static, so JUnit's new test instance for each method does not reset it; serials run D1, D2
     * and so on across the whole run.
     */
    private static int calls;
    private final List<ActivityController<VideoTalkActivity>> screens = new ArrayList<>();
    /**
     * Filled by the listener that open installs, with "start" and "stop" in the order the player
     * reports them.
     */
    private final List<String> voiceTalk = new ArrayList<>();

    @Before
    public void setUp() {
        // Reset for every test because AppConfig is static and some tests change it; ABCDEF
        // matches the player's default device code, so playback verifies.
        AppConfig.appId = "app";
        AppConfig.verifyCode = "ABCDEF";
    }

    @After
    public void closeScreens() {
        // Runs the full pause, stop, destroy lifecycle; closingStopsPolling removes its own screen
        // first so that screen is not destroyed twice.
        for (ActivityController<VideoTalkActivity> screen : screens) {
            screen.pause().stop().destroy();
        }
    }

    private static void await(BooleanSupplier done) {
        // Fails the test unless done holds within four seconds, with main-looper time kept in step
        // with the clock.
        assertTrue(runUntil(done, Duration.ofSeconds(4)));
    }

    /** Opens the screen for a new door station's call. */
    private VideoTalkActivity screen() {
        // Pre-increment, so the first call of the run gets serial D1.
        ActivityController<VideoTalkActivity> screen = VideoTalkStart.open("D" + ++calls);
        screens.add(screen);
        return screen.get();
    }

    /** Opens the screen and waits until the call rings. */
    private VideoTalkActivity open() {
        VideoTalkActivity activity = screen();
        // The tests expect the screen to report voice-talk events through this field, so it is set
        // before any answer can start voice talk.
        activity.voiceTalkListener = new CloudOpenSDKListener.OnVoiceTalkListener() {
            @Override
            public void onStartVoiceTalkSuccess() {
                voiceTalk.add("start");
            }

            @Override
            public void onStopVoiceTalkSuccess() {
                voiceTalk.add("stop");
            }

            @Override
            public void onVoiceTalkFail(int errorCode, String description, String moduleCode, String remoteUrl) {
            }
        };
        // Ringing means exactly the answer and reject buttons are visible, in that order.
        await(() -> "接听 拒接".equals(shownButtons(activity)));
        return activity;
    }

    /** Answers the call and waits until RECORD_AUDIO is asked, once video is live. */
    private void answer(VideoTalkActivity activity) {
        activity.answerButton.performClick();
        // The tests expect the permission request only after the answer signal and live video
        // succeed. Robolectric records a runtime permission request as an activity started for
        // result, so this waits for one to appear.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    }

    private void permit(VideoTalkActivity activity, int result) {
        ShadowActivity shadow = shadowOf(activity);
        // Takes the pending request so later peeks no longer see it, then answers it with the
        // permission names and results extras that Android's permission screen returns. These are
        // routed back to the requester's onRequestPermissionsResult.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.RECORD_AUDIO})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    /** Answers with the audio permission granted and waits for the call buttons. */
    private VideoTalkActivity live(VideoTalkActivity activity) {
        answer(activity);
        permit(activity, PackageManager.PERMISSION_GRANTED);
        // Once on call, only the hang-up and open-gate buttons show.
        await(() -> "挂断 开门".equals(shownButtons(activity)));
        return activity;
    }

    @Test
    public void opensRingingCallAndBackArrowCloses() {
        VideoTalkActivity activity = open();
        assertEquals("可视对讲", activity.getActionBar().getTitle());
        // Each status line is a timestamp followed by ":" and the state. The first line must be
        // ring, with an optional leading newline and any later lines allowed.
        assertTrue(activity.statusTextView.getText().toString()
                .matches("\n?\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d:ring(\n.*)*"));
        // The action bar's home item must finish the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void answerStartsVideoThenVoiceTalk() {
        VideoTalkActivity activity = live(open());
        assertTrue(ShadowToast.showedToast("接听成功"));
        await(() -> voiceTalk.contains("start"));
    }

    @Test
    public void verifyCodeDialogAsksUntilTheDeviceCodeIsGiven() {
        // With no code configured, answering is expected to ask for it in a dialog.
        AppConfig.verifyCode = null;
        VideoTalkActivity first = open();
        first.answerButton.performClick();
        AlertDialog dialog = first.verifyCodeDialog;
        await(dialog::isShowing);
        CloudVideoPlayer player = first.realPlayer;
        // A blank entry must be refused with a toast, the player left as it was, and AppConfig not
        // written.
        dialog.<EditText>findViewById(R.id.input_id_et).setText(" ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> ShadowToast.showedToast("请输入设备验证码"));
        assertSame(player, first.realPlayer);
        assertNull(AppConfig.verifyCode);

        // A configured code that the player rejects must bring the dialog up prefilled with that
        // code. Entering the right code then starts playback and saves the code to AppConfig.
        AppConfig.verifyCode = "wrong";
        VideoTalkActivity second = open();
        second.answerButton.performClick();
        AlertDialog again = second.verifyCodeDialog;
        await(again::isShowing);
        EditText input = again.findViewById(R.id.input_id_et);
        assertEquals("wrong", input.getText().toString());
        input.setText("ABCDEF");
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> second.realPlaying);
        assertEquals("ABCDEF", AppConfig.verifyCode);
    }

    @Test
    public void refusedAudioPermissionShowsWhetherItWillBeAskedAgain() {
        VideoTalkActivity never = open();
        answer(never);
        // The first refusal has no rationale flag set, so the helper reports that Android will not
        // ask again.
        permit(never, PackageManager.PERMISSION_DENIED);
        await(() -> ShadowToast.showedToast("语音开启失败，不再弹出询问框，请前往APP应用设置中打开此权限"));

        VideoTalkActivity askAgain = open();
        answer(askAgain);
        // The flag is set before the result arrives, so the helper reports that Android would ask
        // again, which gives the other toast.
        shadowOf(askAgain.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        permit(askAgain, PackageManager.PERMISSION_DENIED);
        await(() -> ShadowToast.showedToast("语音开启失败，拒绝权限，等待下次询问哦"));
        // Neither refusal may start voice talk.
        assertFalse(voiceTalk.contains("start"));
    }

    @Test
    public void rejectClosesTheScreen() {
        VideoTalkActivity activity = open();
        activity.rejectButton.performClick();
        await(activity::isFinishing);
        assertTrue(ShadowToast.showedToast("拒接成功"));
    }

    @Test
    public void hangUpStopsTalkAndAFailedSignalShowsItsMessage() {
        VideoTalkActivity activity = live(open());
        activity.hangupButton.performClick();
        await(activity::isFinishing);
        assertTrue(ShadowToast.showedToast("挂断成功"));
        assertFalse(activity.realPlaying);
        await(() -> voiceTalk.contains("stop"));

        // The second hang-up finds the device already idle. The SDK's failure text is expected to
        // be shown as a toast.
        activity.hangupButton.performClick();
        await(() -> ShadowToast.showedToast("cannot hangUp while the device is idle"));
    }

    @Test
    public void openGateHandsHolderAndDeviceToTheController() {
        HashMap<String, Object> asked = new HashMap<>();
        // The controller stays on the singleton after this test; only this test reads it. holder-1
        // and device-1 come from the extras set by VideoTalkStart.open.
        IntercomManager.instance.setController(asked::putAll);
        VideoTalkActivity activity = live(open());
        activity.openGateButton.performClick();
        assertEquals("holder-1", asked.get("holderId"));
        assertEquals("device-1", asked.get("deviceId"));
    }

    @Test
    public void otherSideHangingUpClosesTheScreen() {
        VideoTalkActivity activity = live(open());
        // Acts as the far side: the SDK moves this serial to idle, and the screen's polling is
        // expected to notice and close.
        CloudOpenSDK.getInstance().sendVideoIntercomCallSignal(activity.talkCallInfo, "hangUp", new OnCommonCallBack() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailed(Exception e) {
            }
        });
        await(activity::isFinishing);
        assertTrue(ShadowToast.showedToast("对方已挂断"));
        assertFalse(activity.realPlaying);
    }

    @Test
    public void expiredTokenIsRefreshedAndPollingGoesOn() {
        // A zero lifetime makes the first status query throw "token expired". Clearing the
        // property lets a refreshed token last the default two hours, because the lifetime is read
        // again on every query.
        System.setProperty("hik.tokenSeconds", "0");
        // Uses screen rather than open, because open would wait for ringing.
        VideoTalkActivity activity = screen();
        try {
            await(() -> ShadowLog.getLogs().stream().anyMatch(log -> "token expired".equals(log.msg)));
        } finally {
            System.clearProperty("hik.tokenSeconds");
        }
        // The failed query must write no status line; after the token is refreshed, polling must
        // go on to ring.
        assertEquals("", activity.statusTextView.getText().toString());
        await(() -> activity.statusTextView.getText().toString().endsWith(":ring"));
    }

    @Test
    public void surfaceComingBackRestartsPlayback() {
        VideoTalkActivity activity = open();
        // No player exists before the call is answered.
        assertNull(activity.realPlayer);
        live(activity);
        CloudVideoPlayer player = activity.realPlayer;
        SurfaceView surfaceView = activity.findViewById(R.id.videotalk_id_surface_v);
        // Replays Android's destroy and create of the surface. The screen is expected to build a
        // new player and stop voice talk on the old one.
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(surfaceView.getHolder());
            callback.surfaceCreated(surfaceView.getHolder());
        }
        assertNotSame(player, activity.realPlayer);
        await(() -> voiceTalk.contains("stop"));
    }

    @Test
    public void closingStopsPolling() throws InterruptedException {
        VideoTalkActivity activity = open();
        // Read before destroy; removing the controller from screens keeps closeScreens from
        // destroying it again.
        Thread poller = activity.thread;
        screens.remove(0).pause().stop().destroy();
        // Waits at most four seconds for the thread to end.
        poller.join(4000);
        assertFalse(poller.isAlive());
    }
}
