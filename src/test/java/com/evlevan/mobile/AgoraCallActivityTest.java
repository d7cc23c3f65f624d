/*
 * Drives the call screen under Robolectric against an HTTPS MockWebServer whose answers come from
 * a map keyed by request target, so a test can swap an answer partway through. Screens open
 * through open, which records each controller so that close can tear down whatever a test left
 * alive and then wait for the stub engine to be released. Tests find views by text prefix, act
 * through click and choose, and move time on the main looper, polling with until for work that
 * ends off the main thread. The stub RtcEngine's public fields show what the screen asked the
 * engine to do.
 */
package com.evlevan.mobile;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.Headers;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The call screen's jobs, against a local https server that answers as the booking API. */
@RunWith(RobolectricTestRunner.class)
public class AgoraCallActivityTest {
    /**
     * BOOKING is a lowercase UUID; test 175 shows the uppercase form is refused. HEX serves as
     * both the app id and the channel suffix in room answers, and API is the path prefix of every
     * call the screen makes.
     */
    static final String BOOKING = "0f8e2c4a-1b3d-4e5f-8a9b-0c1d2e3f4a5b", HEX = "0123456789abcdef0123456789abcdef", API = "/api/bookings/" + BOOKING;
    private final MockWebServer server = new MockWebServer();
    /**
     * Concurrent because the server's threads read answers while the test thread replaces them.
     */
    private final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    /**
     * Every controller opened in a test, so that close can destroy the ones still alive.
     */
    private final List<ActivityController<AgoraCallActivity>> opened = new ArrayList<>();
    private String origin;
    /**
     * Always the screen opened last; find, stateCheck and the assertions read this one.
     */
    private AgoraCallActivity activity;

    /**
     * The certificate names localhost, so the hostname in origin passes verification. Installing
     * it as the default trust for HttpsURLConnection lets the screen's requests reach the server
     * without changing the app.
     */
    @Before public void startServer() throws Exception {
        HeldCertificate localhost = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(localhost).build().sslSocketFactory());
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder().addTrustedCertificate(localhost.certificate()).build().sslSocketFactory());
        server.setDispatcher(new Dispatcher() {
            // The target holds path and query, so /video-session and /video-session?renew=1 get
            // separate answers. Any target not in the map gets a 404 with an error body.
            @Override public MockResponse dispatch(RecordedRequest request) { return answers.getOrDefault(request.getTarget(), answer(404, "{\"error\":\"?\"}")); }
        });
        server.start();
        origin = "https://localhost:" + server.getPort();
        // Defaults: the first join gets tok1 as uid 1, any renewal gets tok2, and the consultation
        // stays open.
        answers.put(API + "/video-session", room("tok1", 1));
        answers.put(API + "/video-session?renew=1", room("tok2", 1));
        answers.put(API + "/state", answer(200, "{\"videoAllowed\":true}"));
    }

    @After public void close() throws Exception {
        // Tests 260 and 284 destroy screens themselves, so only screens not yet destroyed go
        // through the lifecycle here.
        for (ActivityController<AgoraCallActivity> controller : opened) if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        // The stub keeps its created engine in a static field across tests in the same process.
        // Waiting for it to become null means the next test does not start with this test's
        // engine.
        until(() -> RtcEngine.created() == null);
        server.close();
    }

    private static MockResponse answer(int code, String body) { return new MockResponse(code, Headers.of(), body); }
    /**
     * Builds a successful room answer with the given token and uid. Test 274 shows that uid 3 is
     * refused, so the uid is part of what the screen checks.
     */
    private static MockResponse room(String token, int uid) { return answer(200, "{\"appId\":\"" + HEX + "\",\"channel\":\"fv-" + HEX + "\",\"token\":\"" + token + "\",\"uid\":" + uid + "}"); }

    /**
     * setup() runs create, start and resume. Without granted, the screen asks for the permissions
     * and the test must answer the request itself, as test 180 does.
     */
    private AgoraCallActivity open(String origin, String booking, boolean granted) {
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, RECORD_AUDIO);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AgoraCallActivity.class).putExtra("origin", origin).putExtra("booking", booking).putExtra("cookie", "sid=patient");
        ActivityController<AgoraCallActivity> controller = Robolectric.buildActivity(AgoraCallActivity.class, intent).setup();
        opened.add(controller);
        return activity = controller.get();
    }

    /**
     * The "Você entrou" status marks a finished join, so the engine the stub created is ready to
     * read.
     */
    private RtcEngine join() throws Exception {
        open(origin, BOOKING, true);
        until(() -> find("Você entrou") != null);
        return RtcEngine.created();
    }

    /**
     * Polls up to 1000 times with 10 ms sleeps, about 10 s, and runs due main-thread tasks between
     * polls so answers posted from network threads are handled. The last assert fails the test on
     * timeout.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) { Thread.sleep(10); shadowOf(getMainLooper()).idle(); }
        assertTrue(done.getAsBoolean());
    }

    /** Lets the next state check run and waits until its answer is handled: the screen closes or checks again in 5 s. */
    private void stateCheck() throws InterruptedException {
        // idleFor moves the looper clock 5 s, which starts the check that is due. Its answer comes
        // back off the main thread, so the wait follows.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        until(() -> activity.isFinishing() || shadowOf(getMainLooper()).getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis() + 5000);
    }

    private TextView find(String start) { return find(activity.getWindow().getDecorView(), start); }
    /**
     * Depth-first from the decor view, returning the first match in child order or null. Buttons
     * are TextViews, so button labels match too.
     */
    private static TextView find(View view, String start) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(start)) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) { TextView found = find(((ViewGroup) view).getChildAt(i), start); if (found != null) return found; }
        return null;
    }

    /**
     * performClick returns true only when a click listener is set, so a label without an action
     * fails here with the label as the message.
     */
    private void click(String label) { assertTrue(label, find(label).performClick()); shadowOf(getMainLooper()).idle(); }
    private static void choose(int which) { ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick(); shadowOf(getMainLooper()).idle(); }

    @Test public void opensWithGoodExtrasAndClosesOnBadOnes() {
        // Without permissions the screen stays open and shows its full layout. Only the permission
        // request is pending, so no request reaches the server.
        assertFalse(open(origin, BOOKING, false).isFinishing());
        for (String shown : new String[]{"Sua consulta por vídeo", "Permita câmera e microfone", "Aguardando a outra pessoa", "Você", "Microfone ligado", "Câmera ligada", "Trocar câmera", "Sair da chamada"}) assertNotNull(shown, find(shown));
        // A missing booking, an http origin and an uppercase booking each make the screen finish
        // during setup.
        assertTrue(open(origin, null, true).isFinishing());
        assertTrue(open("http://localhost:" + server.getPort(), BOOKING, true).isFinishing());
        assertTrue(open(origin, BOOKING.toUpperCase(), true).isFinishing());
        // activity is now the last, finishing screen, which shows no title.
        assertNull(find("Sua consulta"));
        // No request was sent, not even for the valid first open, because its permissions were
        // never granted.
        assertEquals(0, server.getRequestCount());
    }

    @Test public void asksForCameraAndMicrophoneAndOffersSettingsWhenRefused() {
        open(origin, BOOKING, false);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2001, request.requestCode);
        assertArrayEquals(new String[]{CAMERA, RECORD_AUDIO}, request.requestedPermissions);
        // Both permissions are denied, as a user refusing the system prompt would.
        activity.onRequestPermissionsResult(2001, request.requestedPermissions, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        assertNotNull(find("Câmera e microfone não foram autorizados."));
        // The positive button leads to this app's details page in system settings and closes the
        // call screen.
        choose(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.evlevan.mobile", settings.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test public void joinsTheRoom() throws Exception {
        RtcEngine engine = join();
        RecordedRequest request = server.takeRequest();
        assertEquals("POST " + API + "/video-session", request.getMethod() + " " + request.getTarget());
        assertEquals("sid=patient", request.getHeaders().get("Cookie"));
        // The cookie from the extra is passed through unchanged, and the request identifies itself
        // with the patient role.
        assertEquals("patient", request.getHeaders().get("X-Portal-Role"));
        // Channel, uid and token come straight from the room JSON.
        assertEquals("fv-" + HEX + " 1 tok1", engine.channel + " " + engine.uid + " " + engine.token);
        assertTrue(engine.preview);
        assertTrue(find("Microfone ligado").isEnabled() && find("Câmera ligada").isEnabled());
    }

    @Test public void microphoneButtonMutesAndUnmutes() throws Exception {
        RtcEngine engine = join();
        click("Microfone ligado");
        assertTrue(engine.audioMuted);
        click("Microfone desligado");
        assertFalse(engine.audioMuted);
        assertNotNull(find("Microfone ligado"));
    }

    @Test public void cameraButtonTurnsVideoOffAndSwitchesOnlyWhileOn() throws Exception {
        RtcEngine engine = join();
        click("Câmera ligada");
        // Turning the camera off both disables local video and mutes the video stream.
        assertTrue(!engine.localVideo && engine.videoMuted);
        click("Trocar câmera");
        // frontCamera starts true in the stub and stays true, so switching is ignored while the
        // camera is off.
        assertTrue(engine.frontCamera);
        click("Câmera desligada");
        assertTrue(engine.localVideo && !engine.videoMuted);
        click("Trocar câmera");
        // With the camera back on, a switch flips the stub's camera to the rear one.
        assertFalse(engine.frontCamera);
    }

    @Test public void showsTheOtherPersonWhileTheyAreInTheChannel() throws Exception {
        RtcEngine engine = join();
        // A second engine with a do-nothing handler stands in for the doctor. Joining the same
        // channel in the stub tells the app's engine at once.
        RtcEngineConfig config = new RtcEngineConfig(); config.mEventHandler = new IRtcEngineEventHandler() {};
        RtcEngine doctor = new RtcEngine(config);
        doctor.joinChannel("t", "fv-" + HEX, 2, new ChannelMediaOptions());
        assertNotNull(find("Outra pessoa conectada"));
        assertNull(find("Aguardando a outra pessoa"));
        // The remote canvas targets uid 2 and its view is on screen.
        assertEquals(2, engine.remoteCanvas.uid);
        assertTrue(engine.remoteCanvas.view.isAttachedToWindow());
        doctor.leaveChannel();
        assertNotNull(find("A outra pessoa saiu"));
        assertNotNull(find("Aguardando a outra pessoa"));
    }

    @Test public void closesWhenTheConsultationEnds() throws Exception {
        join();
        // The default answer allows the video, so the first check keeps the screen open.
        stateCheck();
        assertFalse(activity.isFinishing());
        answers.put(API + "/state", answer(200, "{\"videoAllowed\":false}"));
        stateCheck();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Consulta encerrada."));
    }

    @Test public void renewsTheTokenEvery45sAndWhenTheEngineAsks() throws Exception {
        RtcEngine engine = join();
        // Moving the clock 45 s fires the scheduled renewal, whose ?renew=1 answer carries tok2.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(45));
        until(() -> "tok2".equals(engine.token));
        answers.put(API + "/video-session?renew=1", room("tok3", 1));
        // Calling the engine's own expiry callback triggers a renewal outside the 45 s schedule.
        engine.config.mEventHandler.onTokenPrivilegeWillExpire("tok2");
        until(() -> "tok3".equals(engine.token));
        assertFalse(activity.isFinishing());
    }

    @Test public void leavesOnlyWhenConfirmedAndThenReleasesTheEngine() throws Exception {
        RtcEngine engine = join();
        click("Sair da chamada");
        // The negative button only dismisses the dialog.
        choose(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        // Back asks for the same confirmation as the leave button.
        activity.onBackPressed();
        assertEquals("Sair da chamada", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        choose(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // Destroying the screen stops the preview and leaves the channel at once, while engine
        // release finishes later, hence the until.
        opened.get(0).pause().stop().destroy();
        assertTrue(!engine.preview && engine.channel == null);
        until(() -> engine.destroyed);
    }

    @Test public void showsWhyTheRoomCannotBeJoined() throws Exception {
        // The error text from the JSON body is shown as it is.
        answers.put(API + "/video-session", answer(403, "{\"error\":\"Consulta não encontrada.\"}"));
        open(origin, BOOKING, true);
        until(() -> find("Consulta não encontrada.") != null);
        answers.put(API + "/video-session", room("tok1", 3));
        open(origin, BOOKING, true);
        until(() -> find("Dados da sala inválidos.") != null);
        // No engine is created for either refused room.
        assertNull(RtcEngine.created());
    }

    @Test public void closesAfterThreeFailedChecksInARowOrAFailedRenewal() throws Exception {
        join();
        answers.put(API + "/state", answer(500, "{\"error\":\"x\"}"));
        // Two failures followed by a success reset the count, so the next two failures still leave
        // the screen open.
        stateCheck(); stateCheck();
        answers.put(API + "/state", answer(200, "{\"videoAllowed\":true}"));
        stateCheck();
        answers.put(API + "/state", answer(500, "{\"error\":\"x\"}"));
        stateCheck(); stateCheck();
        assertFalse(activity.isFinishing());
        // The third failure in a row closes the screen.
        stateCheck();
        assertTrue(activity.isFinishing());
        assertEquals("Não foi possível verificar a consulta. Entre novamente.", ShadowToast.getTextOfLatestToast());
        opened.get(0).pause().stop().destroy();
        // join opens a fresh screen, and activity now refers to it.
        join();
        answers.put(API + "/video-session?renew=1", answer(500, "{\"error\":\"Sessão expirada.\"}"));
        // /state still answers 500 here, yet the screen must close through the failed renewal,
        // since its error text is what has to be shown.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(45));
        until(() -> activity.isFinishing());
        assertNotNull(find("Sessão expirada."));
    }
}
