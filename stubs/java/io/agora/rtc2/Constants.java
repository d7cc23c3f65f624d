// Stand-in for the Agora RTC SDK (see README): the constants the screen reads.
package io.agora.rtc2;

public class Constants {
    public static final int CHANNEL_PROFILE_COMMUNICATION = 0;
    public static final int CLIENT_ROLE_BROADCASTER = 1;
    public static final int RENDER_MODE_FIT = 2;
}
