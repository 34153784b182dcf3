/*
 * setUp adds a back-facing camera with 15–30 and 30–30 fps ranges, grants camera and audio
 * permissions, points RetrofitClient at port 9 on the loopback and clears the target preferences,
 * so requests fail unless a test restores the base URL. record runs one start and stop, writing a
 * 4096-byte video and a point file for the activity to read. The upload test signs in and expects
 * VideoDetailActivity with a VCR id; the offline test expects one pending_upload entry and
 * HomeActivity.
 */
package com.lanreto.ralvovel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Range;
import android.widget.TextView;

import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.api.RetrofitClient;
import com.lanreto.ralvovel.api.req.InitVideo4ClientReq;
import com.lanreto.ralvovel.utils.RetryUploadRecordVideoInfoUtil;

import app.session.AppHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/**
 * J7 on a camera added to the shadow CameraManager (no frames on this host): the frame-rate choice,
 * and start/stop recording, uploaded to the stand-in backend or, when it is unreachable, cached.
 */
@RunWith(RobolectricTestRunner.class)
public class Camera2VideoActivityTest {
    private String baseUrl;

    @Before
    public void setUp() throws Exception {
        AccountBackend.start();
        // The real base URL is saved before it is overwritten, so restoreServer and the upload
        // test can put it back.
        baseUrl = System.getProperty(RetrofitClient.BASE_URL_SETTING);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // Neither range reaches 60, so the activity must fall back to 30 fps and refuse the 60 fps
        // choice.
        shadowOf(back).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[]{new Range<>(15, 30), new Range<>(30, 30)});
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
        // nothing listens on port 9 of the loopback: every request fails at once
        System.setProperty(RetrofitClient.BASE_URL_SETTING, "http://127.0.0.1:9/api/");
        // Clearing the static retrofit field makes the client be rebuilt from the new base URL on
        // its next use.
        ReflectionHelpers.setStaticField(RetrofitClient.class, "retrofit", null);
        ((SharedPreferences) AppHelper.getInstance().target).edit().clear().commit();
    }

    @After
    public void restoreServer() {
        System.setProperty(RetrofitClient.BASE_URL_SETTING, baseUrl);
        ReflectionHelpers.setStaticField(RetrofitClient.class, "retrofit", null);
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        assertTrue(AccountBackend.waitFor(done));
    }

    @Test
    public void frameRateFallsBackTo30WhenTheCameraHasNo60() {
        Camera2VideoActivity activity = Robolectric.setupActivity(Camera2VideoActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        TextView fps = activity.findViewById(R.id.textFps);
        assertEquals("帧率 30", fps.getText().toString());
        fps.performClick();
        assertEquals("设备不支持60帧", ShadowToast.getTextOfLatestToast());
        assertEquals("帧率 30", fps.getText().toString());
    }

    /**
     * Starts and stops a recording. MediaRecorder writes no file and no frames reach the tracker
     * here, so the recording and the tracker's point file are given.
     */
    private static String record(Camera2VideoActivity activity) throws Exception {
        // cameraDevice is set once the camera has opened, and start is pressed only after that.
        waitFor(() -> ReflectionHelpers.getField(activity, "cameraDevice") != null);
        activity.findViewById(R.id.buttonStart).performClick();
        waitFor(() -> ReflectionHelpers.<Boolean>getField(activity, "recordingVideo"));
        String videoPath = ReflectionHelpers.getField(activity, "videoPath");
        // 4096 zero bytes; the offline test expects videoSize 4096 in the cached entry.
        try (FileOutputStream out = new FileOutputStream(videoPath)) {
            out.write(new byte[4096]);
        }
        InitVideo4ClientReq info = ReflectionHelpers.getField(activity, "videoInfo");
        try (FileOutputStream out = new FileOutputStream(info.getPointFilePath())) {
            // Two lines of three numbers each go into the point file path the activity chose.
            out.write("960.0 540.0 30\n980.0 530.0 31\n".getBytes("UTF-8"));
        }
        activity.findViewById(R.id.buttonStop).performClick();
        return videoPath;
    }

    @Test
    public void stoppedRecordingIsUploadedAndOpensItsDetail() throws Exception {
        // This test undoes setUp's port-9 address, rebuilds the client, and then restarts and
        // signs in on the real address.
        System.setProperty(RetrofitClient.BASE_URL_SETTING, baseUrl);
        ReflectionHelpers.setStaticField(RetrofitClient.class, "retrofit", null);
        AccountBackend.start();
        AccountBackend.signIn("13900000051");
        Camera2VideoActivity activity = Robolectric.setupActivity(Camera2VideoActivity.class);
        record(activity);

        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getStringExtra("videoId").startsWith("VCR"));
        // Nothing is left in the retry cache after a successful upload.
        assertEquals(0, RetryUploadRecordVideoInfoUtil.cacheNumber());
    }

    @Test
    public void stoppedRecordingIsCachedForRetryAndGoesHomeWhenOffline() throws Exception {
        Camera2VideoActivity activity = Robolectric.setupActivity(Camera2VideoActivity.class);
        String videoPath = record(activity);

        waitFor(() -> RetryUploadRecordVideoInfoUtil.cacheNumber() == 1);
        Map<String, ?> prefs = ((SharedPreferences) AppHelper.getInstance().target).getAll();
        String cached = null;
        // Scans the target preferences for a key that starts with pending_upload_VCR; if several
        // match, the last one seen is kept.
        for (Map.Entry<String, ?> e : prefs.entrySet()) {
            if (e.getKey().startsWith("pending_upload_VCR")) cached = (String) e.getValue();
        }
        assertNotNull(cached);
        assertTrue(cached, cached.contains("\"videoSource\":\"record\"") && cached.contains("\"videoSize\":4096"));
        assertTrue(new File(videoPath).getName().startsWith("挥动拍摄-"));

        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent home = shadowOf(activity).getNextStartedActivity();
        // When offline the activity goes home instead of opening the video's detail.
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
    }
}
