// Stand-in for the Agora RTC SDK (see README): how a join publishes and subscribes.
package io.agora.rtc2;

public class ChannelMediaOptions {
    public int channelProfile, clientRoleType;
    public boolean publishCameraTrack, publishMicrophoneTrack, autoSubscribeAudio, autoSubscribeVideo;
}
