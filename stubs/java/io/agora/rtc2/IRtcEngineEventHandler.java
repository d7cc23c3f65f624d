// Stand-in for the Agora RTC SDK (see README): the engine's callbacks, which do nothing unless overridden.
package io.agora.rtc2;

public abstract class IRtcEngineEventHandler {
    public static class RemoteVideoStats { public int rendererOutputFrameRate; }
    public static class RemoteAudioStats { public int receivedBitrate; }

    public void onError(int err) {}
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {}
    public void onUserJoined(int uid, int elapsed) {}
    public void onUserOffline(int uid, int reason) {}
    public void onRemoteVideoStats(RemoteVideoStats stats) {}
    public void onRemoteAudioStats(RemoteAudioStats stats) {}
    public void onTokenPrivilegeWillExpire(String token) {}
    public void onRequestToken() {}
}
