// Stand-in for the Agora RTC SDK (see README): where one user's video is drawn.
package io.agora.rtc2.video;

import android.view.View;

public class VideoCanvas {
    public final View view;
    public final int renderMode, uid;

    public VideoCanvas(View view, int renderMode, int uid) { this.view = view; this.renderMode = renderMode; this.uid = uid; }
}
