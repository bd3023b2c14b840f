/*
 * Runs the identity screens under Robolectric against an IdentityServer started on loopback for
 * each test, with the ServerUrl shadow making interface_url_base resolve to that server. Each test
 * builds one activity from the Intent the previous screen started, so control passes screen to
 * screen the way the app chains them. Results that arrive after network work are waited for with
 * await, which idles the main looper between probes. Liveness is driven by NV21 frames with a
 * bright box of chosen width, pushed through the shadow camera's preview callback. ServerUrl.url,
 * TxSDKActivity.interface_appMacKey and the live controller are shared state that some tests
 * change partway through.
 */
package com.tellafen.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.iflytek.cloud.SpeechUtility;
import com.tellafen.identity.util.BitmapManager;
import com.ui.card.TRCardScan;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.enroll.EnrollServer;
import standin.identity.IdentityServer;

/** The identity screens as the program chains them, against the stand-in identity server on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IdentityFlowTest.ServerUrl.class)
public class IdentityFlowTest {
    /**
     * MAN is the card number the flows expect to pass; the same number ending in 2 instead of 1 is
     * what the error tests use to get the check-digit dialog.
     */
    static final String APP_ID = "app1";
    static final String MAC_KEY = "mac-key-1";
    static final String MAN = "110105194912310011";

    /** Points the string resource interface_url_base at the test's server. */
    @Implements(Resources.class)
    public static class ServerUrl extends ShadowResources {
        /**
         * Static so that each test can set it before any Resources object exists; it is read on
         * every getString call, so changing it partway through a test redirects later requests.
         */
        static String url;
        @RealObject Resources real;

        @Implementation
        protected String getString(int id) {
            // Only interface_url_base is redirected; every other id falls through to the real
            // resource text, so the screens' other strings are unchanged.
            return id == R.string.interface_url_base ? url : real.getText(id).toString();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private IdentityServer server;
    private ActivityController<FaceLiveActivity> live;

    @Before
    public void startServer() throws Exception {
        server = new IdentityServer(APP_ID, MAC_KEY);
        // The URL is built from the port that start returns, so each test talks to its own server
        // instance.
        ServerUrl.url = "http://127.0.0.1:" + server.start(0) + "/identity";
    }

    @After
    public void stop() {
        // live stays null in tests that never open the liveness screen.
        if (live != null) {
            live.pause();
        }
        server.stop();
    }

    @Test
    public void ocrEngineRefusesWithoutTimeKey() {
        // Type 1 with the right key; the OCR engine refuses to start, so the toast is already
        // shown once setup completes.
        TxSDKActivity tx = startTx("1", MAC_KEY);
        assertEquals("引擎过期", ShadowToast.getTextOfLatestToast());
        tx.findViewById(R.id.BtIDCARD).performClick();
        Intent scan = shadowOf(tx).getNextStartedActivity();
        Activity scanner = Robolectric.buildActivity(TRCardScan.class, scan).setup().get();
        // With the engine refused, the scanner finishes as soon as it is set up.
        assertTrue(scanner.isFinishing());
        // Hands the scanner's result code and Intent back to tx as its activity result, which is
        // what fills textViewResult.
        shadowOf(tx).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("拍照点击返回或者引擎过期\n", text(tx, R.id.textViewResult));
    }

    @Test
    public void livenessThenSubmitEndsWithServerResult() throws Exception {
        // Type 1 runs through OCR review, liveness, the submit screen, the result screen and then
        // the exit Intent.
        startTx("1", MAC_KEY);
        OCRMessageActivity ocr = Robolectric.buildActivity(OCRMessageActivity.class, cardData("张三", MAN, "男")).setup().get();
        ocr.findViewById(R.id.next_message).performClick();
        FaceLiveActivity face = startLiveness(shadowOf(ocr).getNextStartedActivity());
        passLiveness(face);
        // Liveness finishes after the last frame, not within it, so the started Intent is polled
        // for.
        Intent all = await(() -> shadowOf(face).getNextStartedActivity());
        assertEquals(AllMessageActivity.class.getName(), all.getComponent().getClassName());
        AllMessageActivity submit = Robolectric.buildActivity(AllMessageActivity.class, all).setup().get();
        assertEquals("男", text(submit, R.id.sex));
        submit.findViewById(R.id.renzhengbtn).performClick();
        Intent end = await(() -> shadowOf(submit).getNextStartedActivity());
        HTSdkEndActivity result = Robolectric.buildActivity(HTSdkEndActivity.class, end).setup().get();
        assertEquals("认证成功", text(result, R.id.jbresult));
        result.findViewById(R.id.exitapp).performClick();
        Intent done = shadowOf(result).getNextStartedActivity();
        // The exit Intent carries an action and the app's own package, and it has to resolve to an
        // activity in the app's manifest; it also carries the card number, the server's JSON reply
        // (returnCode 0000) and the MAC key.
        assertEquals("com.example.activity.ACTION_ENDSDK.yzq", done.getAction());
        assertEquals(app.getPackageName(), done.getPackage());
        assertNotNull(app.getPackageManager().resolveActivity(done, 0));
        assertEquals(MAN, done.getStringExtra("cardNumber"));
        assertEquals("0000", new JSONObject(done.getStringExtra("jbResult")).getString("returnCode"));
        assertEquals(MAC_KEY, done.getStringExtra("interface_appMacKey"));
    }

    @Test
    public void emptyFieldStopsNextWithItsMessage() throws Exception {
        startTx("1", MAC_KEY);
        OCRMessageActivity ocr = Robolectric.buildActivity(OCRMessageActivity.class, cardData("张三", MAN, "男")).setup().get();
        ((TextView) ocr.findViewById(R.id.address)).setText("");
        // With the address emptied, the click shows the empty-address dialog and starts nothing.
        ocr.findViewById(R.id.next_message).performClick();
        AlertDialog dialog = awaitDialog("住址为空，请重新拍摄");
        assertEquals(null, shadowOf(ocr).getNextStartedActivity());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ((TextView) ocr.findViewById(R.id.address)).setText("北京市东城区");
        // After the address is filled in again, the same button starts FaceLiveActivity, so the
        // check does not stay failed after its dialog.
        ocr.findViewById(R.id.next_message).performClick();
        assertEquals(FaceLiveActivity.class.getName(), shadowOf(ocr).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void submitErrorsShowTheirOwnMessage() throws Exception {
        startTx("1", MAC_KEY);
        // The number ending in 2 brings the server's check-digit error. Sex is given here as "1",
        // not as the "男" the OCR screens use.
        Intent intent = new Intent(app, AllMessageActivity.class)
                .putExtra("cardhead", photo()).putExtra("livehead", photo())
                .putExtra("name", "张三").putExtra("cardnum", "110105194912310012").putExtra("sex", "1");
        AllMessageActivity submit = Robolectric.buildActivity(AllMessageActivity.class, intent).setup().get();
        submit.findViewById(R.id.renzhengbtn).performClick();
        awaitDialog("身份证号码校验位错误").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The static key the app uses is swapped, so the MAC check on the next exchange fails.
        TxSDKActivity.interface_appMacKey = "another-key";
        submit.findViewById(R.id.renzhengbtn).performClick();
        awaitDialog("安全性检验失败").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A reply without macValue (here the enrolment service's) ends in an error, not on the progress dialog.
        HttpServer enrol = EnrollServer.start(0);
        // The URL can be switched mid-test because ServerUrl reads it on every lookup.
        ServerUrl.url = "http://127.0.0.1:" + enrol.getAddress().getPort() + "/identity";
        AllMessageActivity other = Robolectric.buildActivity(AllMessageActivity.class, intent).setup().get();
        other.findViewById(R.id.renzhengbtn).performClick();
        awaitDialog("连接不到服务器，请检查网络或者联系服务商");
        enrol.stop(0);
        // After the error the submit button is enabled again, so the user can retry.
        assertTrue(other.findViewById(R.id.renzhengbtn).isEnabled());
    }

    @Test
    public void ocrServerErrorsShowTheirOwnMessage() throws Exception {
        // On the type 2 route the OCR screen's next button contacts the server itself.
        startTx("2", MAC_KEY);
        OCRMessageActivity ocr = Robolectric.buildActivity(OCRMessageActivity.class, cardData("张三", "110105194912310012", "男")).setup().get();
        ocr.findViewById(R.id.next_message).performClick();
        awaitDialog("身份证号码校验位错误").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ((TextView) ocr.findViewById(R.id.peoplecardnum)).setText("11010519491231001");
        // Seventeen digits bring the length error instead of the check-digit one.
        ocr.findViewById(R.id.next_message).performClick();
        awaitDialog("身份证号码应为18位");
        // The progress dialog kept in the activity's dialog field must be dismissed once an error
        // dialog appears.
        assertFalse(((Dialog) ReflectionHelpers.getField(ocr, "dialog")).isShowing());
    }

    @Test
    public void replyWithWrongMacIsRefused() throws Exception {
        // The app is given a different key from the one the server signs with, so the reply is
        // refused and no screen is started.
        startTx("2", "another-key");
        OCRMessageActivity ocr = Robolectric.buildActivity(OCRMessageActivity.class, cardData("张三", MAN, "男")).setup().get();
        ocr.findViewById(R.id.next_message).performClick();
        awaitDialog("安全性检验失败");
        assertEquals(null, shadowOf(ocr).getNextStartedActivity());
    }

    @Test
    public void backToScanKeepsTypeAndKeys() {
        startTx("2", MAC_KEY);
        OCRMessageActivity ocr = Robolectric.buildActivity(OCRMessageActivity.class, cardData("张三", MAN, "男")).setup().get();
        // The button that returns to scanning has to pass on the card type and both keys, or a
        // fresh scan would lose them.
        ocr.findViewById(R.id.return_firsh).performClick();
        Intent again = shadowOf(ocr).getNextStartedActivity();
        assertEquals("2", again.getStringExtra("type"));
        assertEquals(APP_ID, again.getStringExtra("interface_appID"));
        assertEquals(MAC_KEY, again.getStringExtra("interface_appMacKey"));
    }

    @Test
    public void alipayRouteReturnsThroughDeepLink() throws Exception {
        startTx("2", MAC_KEY);
        ResolveInfo alipay = new ResolveInfo();
        alipay.activityInfo = new ActivityInfo();
        alipay.activityInfo.packageName = "alipay.standin";
        alipay.activityInfo.name = "Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://")), alipay);
        OCRMessageActivity ocr = Robolectric.buildActivity(OCRMessageActivity.class, cardData("李四", MAN, "男")).setup().get();
        ocr.findViewById(R.id.next_message).performClick();
        // The request runs before the link is opened, so the Intent is polled for.
        Intent open = await(() -> shadowOf(ocr).getNextStartedActivity());
        Uri uri = open.getData();
        assertEquals("alipays", uri.getScheme());
        assertEquals("20000067", uri.getQueryParameter("appId"));
        // Alipay opens the certify page, which sends the user back to the app's deep link.
        HttpURLConnection page = (HttpURLConnection) new URL(uri.getQueryParameter("url")).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read directly.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")));
        // The deep link the page redirects to must resolve to an activity declared by the app.
        assertNotNull(app.getPackageManager().resolveActivity(back, 0));
        ZMSdkEndActivity end = Robolectric.buildActivity(ZMSdkEndActivity.class, back).setup().get();
        // ZMSdkEndActivity queries the result by itself on creation; the text is polled until the
        // reply has been handled.
        await(() -> "认证成功".equals(text(end, R.id.jbresult)));
        end.findViewById(R.id.secondBtn).performClick();
        // A second query through secondBtn is answered with a missing-verification-code message in
        // a toast.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("核验码不存在"));
        end.findViewById(R.id.exitapp).performClick();
        Intent done = shadowOf(end).getNextStartedActivity();
        assertEquals("com.example.activity.ACTION_ENDSDK.yzq", done.getAction());
        // fullName comes from the name the OCR screen was given, carried through the Alipay round
        // trip.
        assertEquals("李四", done.getStringExtra("fullName"));
        assertEquals("0000", new JSONObject(done.getStringExtra("jbResult")).getString("returnCode"));
    }

    @Test
    public void endScreensShowFailuresAndLetTheUserOut() throws Exception {
        // A mismatched key makes the result screen refuse the reply it fetches from the deep link.
        startTx("2", "another-key");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(IdentityServer.DEEP_LINK + "?bizNo=1&certName=x&certNo=" + MAN));
        ZMSdkEndActivity refused = Robolectric.buildActivity(ZMSdkEndActivity.class, link).setup().get();
        await(() -> "安全性检验失败".equals(text(refused, R.id.failReason)));
        refused.findViewById(R.id.exitapp).performClick();
        // A refused result leaves jbResult empty in the exit Intent, not absent.
        assertEquals("", shadowOf(refused).getNextStartedActivity().getStringExtra("jbResult"));
        // A listening socket that never answers: connections succeed but replies never come.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            ServerUrl.url = "http://127.0.0.1:" + silent.getLocalPort() + "/identity"; // takes requests, never answers
            ZMSdkEndActivity slow = Robolectric.buildActivity(ZMSdkEndActivity.class, link).setup().get();
            long start = System.nanoTime();
            slow.findViewById(R.id.secondBtn).performClick();
            // The click must return in under 5 s, so the query cannot hold the main thread while
            // it waits on that socket.
            assertTrue(System.nanoTime() - start < 5_000_000_000L);
        }
        // Port 1 on loopback normally has nothing listening, so the connection fails straight away
        // and the screen shows the unreachable message.
        ServerUrl.url = "http://127.0.0.1:1/identity";
        ZMSdkEndActivity unreachable = Robolectric.buildActivity(ZMSdkEndActivity.class, link).setup().get();
        await(() -> "连接不到服务器，请检查网络或者联系服务商".equals(text(unreachable, R.id.failReason)));
        // Even when the server cannot be reached, the exit button stays visible so the user can
        // leave.
        assertEquals(View.VISIBLE, unreachable.findViewById(R.id.exitapp).getVisibility());
        // Without any result extras the HT result screen shows failure and exits with an empty
        // jbResult.
        HTSdkEndActivity noResult = Robolectric.buildActivity(HTSdkEndActivity.class, new Intent(app, HTSdkEndActivity.class)).setup().get();
        assertEquals("认证失败", text(noResult, R.id.jbresult));
        noResult.findViewById(R.id.exitapp).performClick();
        assertEquals("", shadowOf(noResult).getNextStartedActivity().getStringExtra("jbResult"));
    }

    @Test
    public void livenessPastTimeLimitShowsTimeout() throws Exception {
        startTx("1", MAC_KEY);
        FaceLiveActivity face = startLiveness(cardData("张三", MAN, "1").setClass(app, FaceLiveActivity.class));
        // Zeroing starttime makes the run look past its time limit, so a full pass ends in the
        // timeout dialog instead of the next screen.
        face.starttime = 0;
        passLiveness(face);
        AlertDialog dialog = awaitDialog("认证超时，请重新认证");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the finish posted by the button run before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(face.isFinishing());
    }

    @Test
    public void promptPlayersAreReleased() throws Exception {
        // Each prompt replaces voicePlayer with a new player; the old one must already be in END
        // (released) when the next is stored.
        FaceLiveActivity face = startLiveness(cardData("张三", MAN, "1").setClass(app, FaceLiveActivity.class));
        showFace(face, 150, "请靠近手机");
        MediaPlayer near = await(() -> ReflectionHelpers.getField(face, "voicePlayer"));
        showFace(face, 320, "请远离手机");
        // Polls until the field holds a player other than near, that is, until the second prompt
        // has been voiced.
        MediaPlayer far = await(() -> {
            MediaPlayer player = ReflectionHelpers.getField(face, "voicePlayer");
            return player != near ? player : null;
        });
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(near).getState());
        live.pause().stop().destroy();
        // The activity is already destroyed, so @After must not pause it again.
        live = null;
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(far).getState());
    }

    @Test
    public void longPressWithoutCameraPermissionIsIgnored() throws Exception {
        // No camera permission is granted here, unlike startLiveness; SpeechUtility is still
        // created because the detector stub needs it.
        SpeechUtility.createUtility(app, "appid=" + APP_ID);
        live = Robolectric.buildActivity(FaceLiveActivity.class, cardData("张三", MAN, "1").setClass(app, FaceLiveActivity.class)).setup();
        SurfaceView preview = live.get().findViewById(R.id.sfv_preview);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        View faceView = live.get().findViewById(R.id.sfv_face);
        // The press lasts 600 ms in both event time and wall time.
        faceView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Thread.sleep(600);
        // The up event must not be consumed; without the permission the long press does nothing.
        assertFalse(faceView.dispatchTouchEvent(MotionEvent.obtain(0, 600, MotionEvent.ACTION_UP, 0, 0, 0)));
    }

    @Test
    public void sdkModeHandsOutLivePhoto() throws Exception {
        // Only the two keys are given and no card data; this is the screen's SDK mode.
        Intent intent = new Intent(app, FaceLiveActivity.class).putExtra("interface_appID", APP_ID).putExtra("interface_appMacKey", MAC_KEY);
        FaceLiveActivity face = startLiveness(intent);
        passLiveness(face);
        Intent out = await(() -> shadowOf(face).getNextStartedActivity());
        assertEquals("com.quasadex.identity.activityFace.out", out.getAction());
        assertEquals(app.getPackageName(), out.getPackage());
        assertEquals(APP_ID, out.getStringExtra("interface_appID"));
        // livehead is a base64 photo 640 pixels wide, the width of the preview frames this test
        // feeds in.
        assertEquals(640, BitmapManager.base64ToBitmap(out.getStringExtra("livehead")).getWidth());
    }

    private TxSDKActivity startTx(String type, String macKey) {
        Intent intent = new Intent(app, TxSDKActivity.class).putExtra("type", type)
                .putExtra("interface_appID", APP_ID).putExtra("interface_appMacKey", macKey);
        TxSDKActivity tx = Robolectric.buildActivity(TxSDKActivity.class, intent).setup().get();
        // getNextStartedActivity removes the first started Intent from the queue, so the tests'
        // own checks begin with the screens' later starts.
        shadowOf(tx).getNextStartedActivity(); // the permission request
        return tx;
    }

    private Intent cardData(String name, String number, String sex) {
        // Aimed at OCRMessageActivity; startLiveness callers retarget the same extras with
        // setClass.
        return new Intent(app, OCRMessageActivity.class).putExtra("name", name).putExtra("num", number)
                .putExtra("cardhead", photo()).putExtra("address", "北京市东城区").putExtra("sex", sex)
                .putExtra("nation", "汉").putExtra("birth", "19491231").putExtra("takeimg", "");
    }

    private static String photo() {
        // A 60 x 80 light-grey bitmap encoded by BitmapManager, so the screens can decode the same
        // format back.
        Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.LTGRAY);
        return BitmapManager.bitmapToBase64(bitmap);
    }

    /** Opens FaceLiveActivity with a front and a back camera, the camera permission and the engine set up. */
    private FaceLiveActivity startLiveness(Intent intent) {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // facing = id gives camera 0 CAMERA_FACING_BACK and camera 1 CAMERA_FACING_FRONT.
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Gives every data source an empty MediaInfo, so the shadow players can load the prompt
        // sounds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // FaceDetector.createDetector in the stubs returns null until a SpeechUtility exists.
        SpeechUtility.createUtility(app, "appid=" + APP_ID);
        live = Robolectric.buildActivity(FaceLiveActivity.class, intent).setup();
        FaceLiveActivity face = live.get();
        SurfaceView preview = face.findViewById(R.id.sfv_preview);
        SurfaceHolder holder = preview.getHolder();
        // The fake surface holder does not fire its callbacks by itself, so each registered
        // callback is told that the surface now exists.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return face;
    }

    /** A bright face box that comes near, opens its mouth (grows along x), nods (shrinks) and lifts (grows). */
    private void passLiveness(FaceLiveActivity face) throws Exception {
        // The widths go 150, 210, 280, 210, 280; each step waits for the prompt that the change
        // should bring, and the last frame needs no prompt because the flow moves on.
        showFace(face, 150, "请靠近手机");
        showFace(face, 210, "请张嘴...");
        showFace(face, 280, "请点头...");
        showFace(face, 210, "请抬头取照");
        showFace(face, 280, null);
    }

    private void showFace(FaceLiveActivity face, int width, String prompt) throws Exception {
        // 640 x 480 luma followed by half as many chroma bytes, 460800 in total; 128 leaves the
        // chroma neutral.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                // A box 240 rows high, starting at x 180 and y 120, set to 230, above the detector
                // stub's threshold of 160; the rest is 20. With width 150, the stub reports left
                // 180, right 330, top 120 and bottom 360, and places nose_top at x 240.
                nv21[y * 640 + x] = (byte) (x >= 180 && x < 180 + width && y >= 120 && y < 360 ? 230 : 20);
            }
        }
        // The shadow camera sends the frame to the preview callback that the activity registered
        // on mCamera.
        Camera camera = ReflectionHelpers.getField(face, "mCamera");
        shadowOf(camera).invokePreviewCallback(nv21);
        if (prompt != null) {
            await(() -> prompt.equals(text(face, R.id.tv_fragment_face_notice)));
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static AlertDialog awaitDialog(String message) throws Exception {
        return await(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Matches only the latest dialog, by its message; String.valueOf keeps a null message
            // from failing the comparison.
            return dialog != null && message.equals(String.valueOf(shadowOf(dialog).getMessage())) ? dialog : null;
        });
    }

    /** Runs the main looper until probe answers non-null and not false (10 s at most). */
    private static <T> T await(Callable<T> probe) throws Exception {
        for (int i = 0; i < 1000; i++) {
            // Idling before each probe runs tasks that background threads have posted to the main
            // thread, so their results show in the views.
            shadowOf(Looper.getMainLooper()).idle();
            T value = probe.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            // 1000 rounds of 10 ms give the 10 s limit, not counting the time spent idling.
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
