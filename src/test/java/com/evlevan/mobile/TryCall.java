package com.evlevan.mobile;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Not a test: opens the call screen as the app opens it, with the extras origin, booking and cookie
 * from system properties, against a running booking API (see README). Prints each new status line
 * until the screen closes, or for -Dminutes (2).
 */
@RunWith(RobolectricTestRunner.class)
public class TryCall {
    @Test public void call() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, RECORD_AUDIO);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AgoraCallActivity.class);
        for (String extra : new String[]{"origin", "booking", "cookie"}) intent.putExtra(extra, System.getProperty(extra));
        AgoraCallActivity activity = Robolectric.buildActivity(AgoraCallActivity.class, intent).setup().get();
        String shown = "";
        for (long end = System.currentTimeMillis() + Long.getLong("minutes", 2) * 60000; !activity.isFinishing() && System.currentTimeMillis() < end; ) {
            // The status line is the header's third line, the header the root's first child.
            String status = ((TextView) ((ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).getChildAt(2)).getText().toString();
            if (!status.equals(shown)) System.out.println("status: " + (shown = status));
            Thread.sleep(100); shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        System.out.println(activity.isFinishing() ? "tela fechada. " + (ShadowToast.getTextOfLatestToast() == null ? "" : ShadowToast.getTextOfLatestToast()) : "tela aberta.");
    }
}
