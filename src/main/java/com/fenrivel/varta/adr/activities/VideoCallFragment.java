/*
 * Runs the local camera preview of a video call by combining three conditions. The surface
 * callbacks set isPreviewSurfaceReady. handleSubViewVisibility reads the first call's
 * showPreviewOn, and setPreviewVisibility shows or hides the view and starts or stops the camera.
 * startCamera opens a camera only when none is open, the surface is ready and CAMERA permission is
 * granted. onPause and surfaceDestroyed always release it. onResume and surfaceCreated both
 * recheck, so whichever of those comes last starts the preview.
 */
package com.fenrivel.varta.adr.activities;

import android.Manifest;
import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.controller.RequestPermission;

/**
 * Centre of the call screen during a video call: the far end's picture over the whole area and
 * the own camera's preview in a corner. A tap shows or hides the call bars, a long press opens
 * the video menu (stop video, switch camera, hide or show me). The preview is shown while the
 * call sends video (showPreviewOn) and the camera may be used.
 */
public class VideoCallFragment extends Fragment implements SurfaceHolder.Callback {

    private static final String debugTag = VideoCallFragment.class.getSimpleName();
    /**
     * Set in onAttach and used for the tap, the long press and the call list.
     */
    private CallActivity callActivity = null;
    private SurfaceView localPreview = null;
    private Camera camera = null;
    /**
     * The camera direction wanted at the next start; switchCamera toggles it.
     */
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    /**
     * Cleared through enableViewHandler; only the tap handler reads it.
     */
    private boolean isViewHandlerEnabled = true;
    /**
     * True between surfaceCreated and surfaceDestroyed; startCamera returns early until it is
     * true.
     */
    private boolean isPreviewSurfaceReady = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        callActivity = (CallActivity) context;
        // Binding the fragment to the activity lets the activity call methods such as switchCamera
        // and hideOrShowPreview.
        callActivity.bindVideoFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_call_fragment, container, false);
        localPreview = view.findViewById(R.id.local_preview_view);
        // Puts the preview's surface above the remote video's surface so the corner picture stays
        // visible.
        localPreview.setZOrderMediaOverlay(true);
        localPreview.getHolder().addCallback(this);
        View remoteVideo = view.findViewById(R.id.remote_video_view);
        remoteVideo.setOnClickListener(v -> {
            if (isViewHandlerEnabled)
                callActivity.setOnTapView();
        });
        // Returns true to consume the long press, so no tap follows it.
        remoteVideo.setOnLongClickListener(v -> {
            callActivity.showMenu();
            return true;
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the surface does not exist yet, startCamera returns early and surfaceCreated repeats
        // this check.
        handleSubViewVisibility();
    }

    @Override
    public void onPause() {
        // The camera is released before the fragment leaves the foreground.
        stopCamera();
        super.onPause();
    }

    /**
     * While the in-call keypad is open, taps on the video must not toggle the call bars.
     */
    public void enableViewHandler(boolean enable) {
        isViewHandlerEnabled = enable;
    }

    /**
     * Shows the own preview only while the first call sends video.
     */
    public void handleSubViewVisibility() {
        ApplicationController applicationContext = callActivity == null ? null : callActivity.getApplicationController();
        // Without a view, an activity or any call, this returns and leaves the preview as it was.
        if (localPreview == null || applicationContext == null || applicationContext.callList.isEmpty())
            return;
        // Only the call at index 0 decides the preview.
        setPreviewVisibility(applicationContext.callList.get(0).showPreviewOn);
    }

    public void switchCamera() {
        // The direction flips each call: front becomes back, and back becomes front.
        cameraFacing = (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A closed camera is not opened here; the new direction is used at the next startCamera.
        if (camera != null) {
            stopCamera();
            startCamera();
        }
    }

    public void hideOrShowPreview(boolean show) {
        setPreviewVisibility(show);
    }

    public void setPreviewVisibility(boolean visible) {
        if (localPreview == null)
            return;
        // Hiding the view also releases the camera. Showing it asks startCamera, which may still
        // return without opening one.
        localPreview.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible)
            startCamera();
        else
            stopCamera();
    }

    private void startCamera() {
        // The open-camera check keeps a second Camera.open from happening while one is held.
        if (camera != null || !isPreviewSurfaceReady
                || !RequestPermission.checkSelfPermission(requireContext(), Manifest.permission.CAMERA))
            return;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Opens the first camera whose facing matches cameraFacing.
            for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
                Camera.getCameraInfo(id, info);
                if (info.facing == cameraFacing) {
                    camera = Camera.open(id);
                    break;
                }
            }
            // With no match, for example when the front is wanted on a device with only a back
            // camera, camera 0 is used.
            if (camera == null && Camera.getNumberOfCameras() > 0)
                camera = Camera.open(0);
            if (camera != null) {
                camera.setPreviewDisplay(localPreview.getHolder());
                camera.startPreview();
            }
        } catch (Exception e) {
            // Any failure is logged, and stopCamera releases a camera that opened before the
            // error.
            Log.e(debugTag, "camera preview failed: " + e);
            stopCamera();
        }
    }

    private void stopCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            // Resetting the field to null lets a later startCamera open the camera again.
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        isPreviewSurfaceReady = true;
        // Now that the surface is ready, the show-or-hide check runs again and may start the
        // camera.
        handleSubViewVisibility();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        isPreviewSurfaceReady = false;
        // The preview was drawn on this surface, so the camera is stopped and released along with
        // it.
        stopCamera();
    }
}
