/*
 * Runs a patient-side video consultation for one booking. It checks the launch extras, asks for
 * camera and microphone, then fetches a video session from the booking API on one background
 * thread and joins an RTC channel with the returned app id, channel, token and uid. Views are only
 * touched on the main thread, through runOnUiThread and a main-looper Handler. Once the join
 * succeeds, that Handler runs two repeating tasks: a state poll that closes the screen when video
 * is no longer allowed, and a token renewal. The closed flag, set in onDestroy, makes late network
 * results and SDK callbacks do nothing.
 */
package com.evlevan.mobile;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;
import io.agora.rtc2.video.VideoCanvas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class AgoraCallActivity extends Activity {
    /**
     * Filled from the launching intent and checked in onCreate; request builds every URL from
     * origin and booking and sends cookie on each call.
     */
    private String origin, booking, cookie;
    /**
     * Stays null until the first session response is handled and is cleared again in onDestroy, so
     * every button and task checks it before using the engine.
     */
    private RtcEngine client;
    private SurfaceView localSurface, remoteSurface;
    private FrameLayout localVideo, remoteVideo;
    private Button mic, cam;
    private TextView status;
    // Diagnostic statistics, supplied by the Agora SDK's native callbacks.
    volatile int receivedVideoFps = 0;
    volatile int receivedAudioBitrate = 0;
    /**
     * These mirror the last state the engine accepted; the toggles change them only when the SDK
     * call returns 0.
     */
    private boolean micOn = true, camOn = true;
    /**
     * Set only in onDestroy; queued UI work and SDK callbacks test it before touching views or
     * starting work.
     */
    private boolean closed = false;
    /**
     * Kept so showRemote can ignore join events for the local user's uid.
     */
    private int ownUid;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs every HTTP call in order, so a state poll, a token renewal and a
     * completion request never overlap.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * finalizing stops repeat completion requests; renewing stops overlapping session requests and
     * is cleared on the UI thread once the response is handled.
     */
    private boolean finalizing = false, renewing = false;
    // Channel of the current call.
    private String activeChannel = "";
    /**
     * Polls GET /state and schedules the next poll only after the current result is handled, so
     * polls never pile up. failures counts consecutive errors: two failures followed by a success
     * resets it to 0, while three failures in a row end the call. Inside the lambdas, this still
     * refers to this Runnable, so postDelayed reschedules the task itself.
     */
    private final Runnable stateTask = new Runnable() {
        int failures = 0;
        @Override public void run() {
            if (closed || client == null) return;
            io.execute(() -> {
                try {
                    // A missing videoAllowed field counts as false and ends the call, the same as
                    // an explicit refusal.
                    boolean allowed = request("/state", false).optBoolean("videoAllowed", false);
                    failures = 0;
                    runOnUiThread(() -> {
                        if (closed) return;
                        if (!allowed) {
                            Toast.makeText(AgoraCallActivity.this, "Consulta encerrada. Chat e documentos permanecem disponíveis.", Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            handler.postDelayed(this, 5000);
                        }
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> {
                        if (closed) return;
                        failures++;
                        if (failures >= 3) {
                            Toast.makeText(AgoraCallActivity.this, "Não foi possível verificar a consulta. Entre novamente.", Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            handler.postDelayed(this, 5000);
                        }
                    });
                }
            });
        }
    };
    /**
     * First scheduled 45 seconds after the join and then every 45 seconds. requestSession ignores
     * the call while another request is in flight, but the task reschedules itself either way.
     */
    private final Runnable renewTask = new Runnable() {
        @Override public void run() {
            if (closed || client == null) return;
            requestSession(true);
            handler.postDelayed(this, 45000);
        }
    };

    /**
     * Finishes unless all three extras are present, origin uses https, and booking is 36
     * characters of lowercase hex digits and hyphens; an uppercase id fails the match.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        origin = getIntent().getStringExtra("origin");
        booking = getIntent().getStringExtra("booking");
        cookie = getIntent().getStringExtra("cookie");
        if (origin == null || booking == null || cookie == null
                || !origin.startsWith("https://") || !booking.matches("[a-f0-9-]{36}")) {
            finish(); return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        buildCallUi();
        // connect runs only once both permissions are held; otherwise it waits for
        // onRequestPermissionsResult with request code 2001.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 2001);
        } else connect();
    }

    private int dp(int value) { return AppUi.dp(this, value); }

    /**
     * Builds the screen top to bottom: a header with the status line, a stage where remote video
     * fills the area and the local preview sits at the bottom end at 112 by 154 dp, a toggle row,
     * an action row and a note. It must run before connect, because connect and the SDK callbacks
     * write to status, mic, cam and the video containers.
     */
    private void buildCallUi() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(AppUi.DARK);
        AppUi.insets(this, root, true);
        LinearLayout header = new LinearLayout(this); header.setOrientation(LinearLayout.VERTICAL); header.setPadding(dp(20), dp(14), dp(20), dp(14));
        TextView title = AppUi.text(this, "Sua consulta por vídeo", 21, Color.WHITE, true); header.addView(title);
        TextView sub = AppUi.text(this, "Evlevan · ambiente de teste", 13, Color.rgb(164,195,225), false); sub.setPadding(0,dp(4),0,dp(10)); header.addView(sub);
        status = AppUi.text(this, "Permita câmera e microfone para começar.", 15, Color.rgb(215,229,242), false);
        // The polite live region makes screen readers announce each new status message.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); header.addView(status); root.addView(header);
        FrameLayout stage = new FrameLayout(this); stage.setBackground(AppUi.rounded(this, Color.rgb(20,37,56), 20));
        // Zero height with weight 1 gives the stage all vertical space the other rows leave free.
        LinearLayout.LayoutParams stageLp = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1); stageLp.setMargins(dp(12),0,dp(12),dp(8)); root.addView(stage, stageLp);
        remoteVideo = new FrameLayout(this); stage.addView(remoteVideo, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT)); showWaitingRemote();
        LinearLayout selfWrap = new LinearLayout(this); selfWrap.setOrientation(LinearLayout.VERTICAL); selfWrap.setPadding(dp(2),dp(2),dp(2),dp(2)); selfWrap.setBackground(AppUi.rounded(this, Color.rgb(65,93,121), 14));
        FrameLayout.LayoutParams selfLp = new FrameLayout.LayoutParams(dp(112), dp(154), Gravity.BOTTOM | Gravity.END); selfLp.setMargins(dp(12),dp(12),dp(12),dp(12)); stage.addView(selfWrap, selfLp);
        localVideo = new FrameLayout(this); localVideo.setBackgroundColor(Color.rgb(12,25,39));
        selfWrap.addView(localVideo, new LinearLayout.LayoutParams(MATCH_PARENT,0,1)); TextView me = AppUi.text(this, "Você", 12, Color.WHITE, true); me.setPadding(dp(8),dp(4),dp(8),dp(4)); selfWrap.addView(me);
        LinearLayout row = new LinearLayout(this); row.setPadding(dp(12),dp(4),dp(12),dp(4));
        // muteLocalAudioStream takes the opposite of the wanted state. The label and description
        // change only when the SDK returns 0, so the button never shows a state the engine
        // refused.
        mic = button(row, "Microfone ligado", () -> { if (client==null) return; boolean next=!micOn; if (client.muteLocalAudioStream(!next)==0){micOn=next;mic.setText(next?"Microfone ligado":"Microfone desligado");mic.setContentDescription(next?"Desligar microfone":"Ligar microfone");} });
        // enableLocalVideo switches capture on or off and muteLocalVideoStream follows it for
        // publishing. camOn and the label change only when enableLocalVideo returns 0.
        cam = button(row, "Câmera ligada", () -> { if (client==null) return; boolean next=!camOn; if (client.enableLocalVideo(next)==0){client.muteLocalVideoStream(!next); camOn=next; cam.setText(next?"Câmera ligada":"Câmera desligada"); cam.setContentDescription(next?"Desligar câmera":"Ligar câmera");} });
        mic.setContentDescription("Desligar microfone"); cam.setContentDescription("Desligar câmera");
        root.addView(row);
        LinearLayout actions = new LinearLayout(this); actions.setPadding(dp(12),dp(4),dp(12),dp(6));
        button(actions,"Trocar câmera",() -> { if (client!=null && camOn) client.switchCamera(); });
        Button leave = button(actions,"Sair da chamada", this::confirmLeave); leave.setBackground(AppUi.rounded(this, Color.rgb(164,46,60), 14));
        root.addView(actions);
        if ("doctor".equals("patient")) { LinearLayout doneRow = new LinearLayout(this); doneRow.setPadding(dp(12),dp(4),dp(12),dp(8)); button(doneRow, "Finalizar consulta e salvar histórico", () -> new AlertDialog.Builder(this).setTitle("Finalizar consulta?").setMessage("Esta videochamada não poderá ser reaberta. Chat e documentos permanecem no histórico. Um novo atendimento exige nova reserva e pagamento.").setNegativeButton("Voltar", null).setPositiveButton("Finalizar", (d,w)->completeConsultation()).show()); root.addView(doneRow); }
        TextView note = AppUi.text(this, "Mantenha o aplicativo aberto durante a chamada.", 12, Color.rgb(164,185,206), false); note.setGravity(Gravity.CENTER); note.setPadding(dp(16),dp(2),dp(16),dp(10)); root.addView(note);
        setContentView(root);
        // On Android 13 and later the back gesture goes through the dispatcher; older versions
        // reach confirmLeave through the onBackPressed override.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::confirmLeave);
    }

    /**
     * Used at startup and when the remote user goes offline; it drops any remote surface before
     * adding the placeholder text.
     */
    private void showWaitingRemote(){ remoteVideo.removeAllViews(); TextView wait=AppUi.text(this,"Aguardando a outra pessoa\nSua consulta aparecerá aqui",18,Color.rgb(174,197,219),false); wait.setGravity(Gravity.CENTER); wait.setPadding(dp(20),dp(20),dp(20),dp(110)); remoteVideo.addView(wait,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT)); }
    /**
     * Leaving only finishes the activity; the engine, timers and executor are released in
     * onDestroy.
     */
    private void confirmLeave(){ new AlertDialog.Builder(this).setTitle("Sair da videochamada?").setMessage("Você poderá voltar enquanto o médico não finalizar a consulta. Mensagens e documentos permanecem disponíveis.").setPositiveButton("Sair da chamada",(d,w)->finish()).setNegativeButton("Continuar aqui",null).show(); }
    @Override public void onBackPressed(){ confirmLeave(); }

    /**
     * Disabled buttons get grey text because the state list checks state_enabled first and falls
     * back to the empty state set. In a horizontal row each button gets weight 1, so the buttons
     * share the width equally.
     */
    private Button button(LinearLayout row, String label, Runnable action) {
        Button b = AppUi.button(this, label, Color.rgb(38,60,83), Color.WHITE, action); b.setTextColor(new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled}, new int[]{}}, new int[]{Color.WHITE, Color.rgb(125,146,166)}));
        LinearLayout.LayoutParams lp = row.getOrientation() == LinearLayout.HORIZONTAL ? new LinearLayout.LayoutParams(0,WRAP_CONTENT,1) : new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); lp.setMargins(dp(4),0,dp(4),0); row.addView(b,lp); return b;
    }

    private JSONObject post(String path) throws Exception { return request(path, true); }
    /**
     * Blocking; call it only on the io executor. It calls origin + /api/bookings/ + booking +
     * path, does not follow redirects, and a POST always sends the fixed body {"accepted":true}.
     * Any status other than 200 throws, with the server's error field as the message when there is
     * one. The body must parse as JSON even on errors, or the JSONObject constructor throws
     * instead.
     */
    private JSONObject request(String path, boolean post) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(origin + "/api/bookings/" + booking + path).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(post ? "POST" : "GET");
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("X-Portal-Role", "patient");
            connection.setRequestProperty("Content-Type", "application/json");
            if (post) {
                connection.setDoOutput(true);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write("{\"accepted\":true}".getBytes(StandardCharsets.UTF_8));
                }
            }
            // Codes of 400 and above carry their body on the error stream, which can be null, so
            // this reports the server as unavailable.
            int code = connection.getResponseCode(); InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (stream == null) throw new Exception("Servidor indisponível.");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int read;
            // The size is checked after each chunk, so for example 64,000 buffered bytes plus a
            // full 4,096-byte chunk makes 68,096 and throws.
            while ((read = stream.read(buffer)) != -1) { bytes.write(buffer, 0, read); if (bytes.size() > 65000) throw new Exception("Resposta inválida."); }
            JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            if (code != 200) throw new Exception(json.optString("error", "Não foi possível entrar na chamada."));
            return json;
        } finally { connection.disconnect(); }
    }

    /**
     * finalizing is set before the request, so double taps send one completion. A failure clears
     * it to allow a retry, and success finishes the activity.
     */
    private void completeConsultation() { if (closed || finalizing) return; finalizing = true; io.execute(() -> { try { post("/complete"); runOnUiThread(() -> { Toast.makeText(this, "Consulta finalizada. Histórico preservado.", Toast.LENGTH_LONG).show(); finish(); }); } catch (Exception e) { runOnUiThread(() -> { finalizing = false; if (!closed) new AlertDialog.Builder(this).setTitle("Não foi possível finalizar").setMessage(e.getMessage()).setPositiveButton("Entendi", null).show(); }); } }); }
    /**
     * The toggles stay disabled until onJoinChannelSuccess, because client is not ready to accept
     * mute or camera changes before then.
     */
    private void connect(){ status.setText("Solicitando acesso privado à consulta…"); mic.setEnabled(false); cam.setEnabled(false); requestSession(false); }
    /**
     * With renew false it creates the engine and joins; with renew true it posts ?renew=1 and
     * hands the new token to renewToken. The SDK's token-expiry callbacks also call it with true.
     * A failed renewal finishes the activity, while a failed first join only shows the error in
     * status.
     */
    private void requestSession(boolean renew){
        if(renewing||closed) return; renewing=true;
        // The reply must have a 32-character hex appId, a channel of fv- plus 32 lowercase hex
        // digits, and uid 1 or 2; anything else throws. On the first join the engine publishes
        // camera and microphone as broadcaster and subscribes automatically, and join success
        // starts both repeating tasks.
        io.execute(()->{ String path=renew?"/video-session?renew=1":"/video-session"; try{ JSONObject s=post(path); String appId=s.getString("appId"), channel=s.getString("channel"), token=s.getString("token"); int uid=s.getInt("uid"); if(!appId.matches("[a-fA-F0-9]{32}")||!channel.matches("fv-[a-f0-9]{32}")||uid<1||uid>2) throw new Exception("Dados da sala inválidos."); runOnUiThread(()->{ renewing=false; if(closed)return; if(renew){ if(client!=null) client.renewToken(token); } else try{ ownUid=uid; activeChannel=channel; RtcEngineConfig config=new RtcEngineConfig(); config.mContext=getApplicationContext(); config.mAppId=appId; config.mEventHandler=new IRtcEngineEventHandler(){ @Override public void onError(int err){ runOnUiThread(()->{ if(!closed)status.setText("Não foi possível conectar o vídeo (código "+err+"). Confira câmera, microfone e internet.");});} @Override public void onJoinChannelSuccess(String ch,int u,int e){ runOnUiThread(()->{ if(closed)return; mic.setEnabled(true); cam.setEnabled(true); status.setText("Você entrou. Aguarde a outra pessoa. Áudio e vídeo ativos."); handler.postDelayed(renewTask,45000); handler.postDelayed(stateTask,5000); }); } @Override public void onRemoteVideoStats(IRtcEngineEventHandler.RemoteVideoStats stats){ receivedVideoFps=stats.rendererOutputFrameRate; } @Override public void onRemoteAudioStats(IRtcEngineEventHandler.RemoteAudioStats stats){ receivedAudioBitrate=stats.receivedBitrate; } @Override public void onTokenPrivilegeWillExpire(String t){runOnUiThread(()->requestSession(true));} @Override public void onRequestToken(){runOnUiThread(()->requestSession(true));} @Override public void onUserJoined(int u,int e){ runOnUiThread(()->showRemote(u)); } @Override public void onUserOffline(int u,int r){ runOnUiThread(()->{ if(closed)return; showWaitingRemote(); status.setText("A outra pessoa saiu. Aguardando reconexão…");});} }; client=RtcEngine.create(config); client.enableVideo(); localSurface=new SurfaceView(this); localSurface.setZOrderMediaOverlay(true); localVideo.addView(localSurface,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT)); client.setupLocalVideo(new VideoCanvas(localSurface,Constants.RENDER_MODE_FIT,uid)); client.startPreview(); ChannelMediaOptions options=new ChannelMediaOptions(); options.channelProfile=Constants.CHANNEL_PROFILE_COMMUNICATION; options.clientRoleType=Constants.CLIENT_ROLE_BROADCASTER; options.publishCameraTrack=true; options.publishMicrophoneTrack=true; options.autoSubscribeAudio=true; options.autoSubscribeVideo=true; int result=client.joinChannel(token,channel,uid,options); if(result!=0) status.setText("Não foi possível entrar na chamada (código "+result+").");} catch(Exception ve){ status.setText("Não foi possível iniciar o vídeo nativo neste aparelho."); } }); } catch(Exception e){ runOnUiThread(()->{ renewing=false; if(!closed){ status.setText(e.getMessage()==null?"Não foi possível entrar na chamada.":e.getMessage()); if(renew) finish(); } }); } });
    }
    /**
     * Ignores the local uid, then replaces the placeholder with a new surface bound to the remote
     * uid.
     */
    private void showRemote(int uid){ if(client==null||closed||uid==ownUid)return; remoteVideo.removeAllViews(); remoteSurface=new SurfaceView(this); remoteVideo.addView(remoteSurface,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT)); client.setupRemoteVideo(new VideoCanvas(remoteSurface,Constants.RENDER_MODE_FIT,uid)); status.setText("Outra pessoa conectada. Preparando áudio e vídeo…"); }

    /**
     * Checks both permissions again instead of reading the grant array. On denial, either dialog
     * choice finishes the activity; the settings choice opens the app's settings page first.
     */
    @Override public void onRequestPermissionsResult(int r,String[] p,int[] g){ super.onRequestPermissionsResult(r,p,g); if(r==2001){ if(checkSelfPermission(Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED) connect(); else { status.setText("Câmera e microfone não foram autorizados."); new AlertDialog.Builder(this).setTitle("Permitir câmera e microfone").setMessage("Abra as configurações, permita câmera e microfone e volte à consulta. Você pode sair desta tela e entrar novamente.").setPositiveButton("Abrir configurações",(d,w)->{ startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:"+getPackageName()))); finish(); }).setNegativeButton("Voltar à consulta",(d,w)->finish()).show(); } } }
    /**
     * closed is set first so pending callbacks do nothing, and removing all handler callbacks
     * stops both repeating tasks. RtcEngine.destroy runs on a separate thread, not the main
     * thread. shutdownNow interrupts any running HTTP call, and cookie is then cleared.
     */
    @Override protected void onDestroy(){ closed=true; handler.removeCallbacksAndMessages(null); if(client!=null){ client.stopPreview(); client.leaveChannel(); client=null; new Thread(RtcEngine::destroy).start(); } io.shutdownNow(); cookie=null; super.onDestroy(); }
}
