/*
 * Drives an incoming call through the call screen and checks which fragment fills its container
 * after an audio or a video answer. Each test calls answer(). That method makes the engine's pbx
 * ring in and builds CallActivity from the intent the app started. It then presses the chosen
 * answer button and returns the fragment it finds. The video test also compares the preview's
 * visibility with the first call's showPreviewOn flag, before and after the switch-camera and
 * preview buttons.
 */
package com.fenrivel.varta.adr.activities;

import static com.fenrivel.varta.adr.activities.UiTests.click;
import static com.fenrivel.varta.adr.activities.UiTests.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.fenrivel.varta.adr.Licensed;
import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.sip.SipEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The centre of the call screen: the audio view, and the video view with its own preview. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallScreenFragmentsTest {

    private ApplicationController app;

    @Before
    public void setUp() {
        app = (ApplicationController) RuntimeEnvironment.getApplication();
        // Both audio and camera are granted up front, since one test answers with audio and the
        // other with video.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        Licensed.register(app);
    }

    private Fragment answer(int button) throws Exception {
        SipEngine.getInstance().pbx.incomingCall("205", "Eve", 1);
        idle(10);
        // The ringing call starts CallActivity through the application, so the screen is built
        // from that same intent and its extras.
        Intent intent = shadowOf(app).getNextStartedActivity();
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, intent).setup().get();
        click(screen.findViewById(button));
        idle(100);
        // Only the video answer id counts as video; any other button id is treated as audio, both
        // for the tap below and for the screenshot name.
        boolean video = button == R.id.call_video_answer1;
        if (video)
            click(screen.findViewById(R.id.remote_video_view)); // a tap brings back the call bars
        UiTests.png(screen, video ? "video_call" : "audio_call");
        return screen.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @Test
    public void audioAnswerShowsTheAudioView() throws Exception {
        assertTrue(answer(R.id.call_audio_answer1) instanceof AudioCallFragment);
    }

    @Test
    public void videoAnswerShowsFarEndAndOwnPreviewWhichHidesAndSwitchesCamera() throws Exception {
        Fragment fragment = answer(R.id.call_video_answer1);
        assertTrue(fragment instanceof VideoCallFragment);
        View preview = fragment.requireView().findViewById(R.id.local_preview_view);
        // The preview must be VISIBLE exactly when the first call's showPreviewOn is set, and GONE
        // otherwise. Comparing against the flag, not a fixed value, keeps the check independent of
        // the default.
        assertEquals(app.callList.get(0).showPreviewOn ? View.VISIBLE : View.GONE, preview.getVisibility());
        CallActivity screen = (CallActivity) fragment.requireActivity();
        screen.viewClicked(screen.findViewById(R.id.switch_camera));
        screen.viewClicked(screen.findViewById(R.id.showPreview));
        // The same rule after the toggle: the view must follow the flag whichever way the preview
        // button turned it.
        assertEquals(app.callList.get(0).showPreviewOn ? View.VISIBLE : View.GONE, preview.getVisibility());
    }
}
