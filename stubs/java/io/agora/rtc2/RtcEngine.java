// Stand-in for the Agora RTC SDK (see README): no media and no network. Each call keeps the state it
// sets, and engines that join the same channel in this process tell each other who joins and leaves.
package io.agora.rtc2;

import io.agora.rtc2.video.VideoCanvas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RtcEngine {
    private static final Map<String, List<RtcEngine>> channels = new HashMap<>();
    private static RtcEngine created;
    public final RtcEngineConfig config;
    public String channel, token;
    public int uid;
    public boolean videoEnabled, preview, audioMuted, localVideo = true, videoMuted, frontCamera = true, destroyed;
    public VideoCanvas localCanvas, remoteCanvas;

    /** Another user's engine, e.g. the other person's in a test; the app's comes from create. */
    public RtcEngine(RtcEngineConfig config) { this.config = config; }

    public static synchronized RtcEngine create(RtcEngineConfig config) { return created = new RtcEngine(config); }

    /** The engine that create made and destroy has not yet destroyed, for tests to read. */
    public static synchronized RtcEngine created() { return created; }

    /** Destroys the engine that create made, leaving its channel first. */
    public static synchronized void destroy() { if (created == null) return; created.leaveChannel(); created.destroyed = true; created = null; }

    public int enableVideo() { videoEnabled = true; return 0; }
    public int setupLocalVideo(VideoCanvas canvas) { localCanvas = canvas; return 0; }
    public int setupRemoteVideo(VideoCanvas canvas) { remoteCanvas = canvas; return 0; }
    public int startPreview() { preview = true; return 0; }
    public int stopPreview() { preview = false; return 0; }
    public int renewToken(String token) { this.token = token; return 0; }
    public int muteLocalAudioStream(boolean muted) { audioMuted = muted; return 0; }
    public int enableLocalVideo(boolean enabled) { localVideo = enabled; return 0; }
    public int muteLocalVideoStream(boolean muted) { videoMuted = muted; return 0; }
    public int switchCamera() { frontCamera = !frontCamera; return 0; }

    /** Joins at once; this engine hears of those already in the channel, and they of it. */
    public int joinChannel(String token, String channel, int uid, ChannelMediaOptions options) {
        List<RtcEngine> others;
        synchronized (RtcEngine.class) {
            List<RtcEngine> members = channels.computeIfAbsent(channel, c -> new ArrayList<>());
            others = new ArrayList<>(members); members.add(this);
            this.token = token; this.channel = channel; this.uid = uid;
        }
        config.mEventHandler.onJoinChannelSuccess(channel, uid, 0);
        for (RtcEngine other : others) { other.config.mEventHandler.onUserJoined(uid, 0); config.mEventHandler.onUserJoined(other.uid, 0); }
        return 0;
    }

    public int leaveChannel() {
        List<RtcEngine> others;
        synchronized (RtcEngine.class) {
            List<RtcEngine> members = channels.get(channel);
            if (members == null || !members.remove(this)) return 0;
            if (members.isEmpty()) channels.remove(channel);
            others = new ArrayList<>(members); channel = null;
        }
        for (RtcEngine other : others) other.config.mEventHandler.onUserOffline(uid, 0);
        return 0;
    }
}
