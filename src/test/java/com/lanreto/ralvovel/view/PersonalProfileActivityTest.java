/*
 * Checks that an avatar chosen from the gallery is uploaded and kept when the profile is
 * completed. The test signs in, sets an old avatar URL through the API and caches the returned
 * profile, then opens the profile screen. Choosing the first option of the avatar dialog starts a
 * pick intent. That intent's result is answered with a content URI that the content resolver backs
 * with a few registered bytes. The upload is awaited through the cached user's avatar URL, and
 * completing with a nickname must keep that URL both on the server and in the cache.
 */
package com.lanreto.ralvovel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.api.RetrofitClient;
import com.lanreto.ralvovel.api.ServerApi;
import com.lanreto.ralvovel.api.req.UpdateUserProfileReq;

import app.session.UserCache;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** J6: an avatar picked from the gallery is uploaded and kept when the profile is then completed. */
@RunWith(RobolectricTestRunner.class)
public class PersonalProfileActivityTest {

    @Test
    public void galleryAvatarSurvivesComplete() throws Exception {
        AccountBackend.start();
        AccountBackend.signIn("13900000501");
        ServerApi api = RetrofitClient.getClient().create(ServerApi.class);
        UpdateUserProfileReq old = new UpdateUserProfileReq();
        // The old avatar gives a starting value that the upload must replace. The wait below looks
        // for a files path, which the old URL does not contain.
        old.setHeadImg("http://127.0.0.1/old-avatar.jpg");
        UserCache.cachedUser = api.updateUserProfile(old).execute().body().getData();
        UserCache.cachedUserTime = System.currentTimeMillis();

        PersonalProfileActivity activity = Robolectric.setupActivity(PersonalProfileActivity.class);
        activity.findViewById(R.id.avatar_container).performClick();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        options.getListView().performItemClick(null, 0, 0); // 从相册选择
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        Uri image = Uri.parse("content://media/external/images/media/7");
        // The content resolver returns these bytes for the picked URI, so the screen has data to
        // read and upload without a real image file.
        shadowOf(activity.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3}));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        // The upload runs asynchronously, so the test polls until the cached avatar URL contains
        // the files path.
        assertTrue(AccountBackend.waitFor(() -> UserCache.getCachedUser().getHeadImg().contains("/files/")));
        String uploaded = UserCache.getCachedUser().getHeadImg();

        ((EditText) activity.findViewById(R.id.et_nickname)).setText("小球");
        activity.findViewById(R.id.btn_complete).performClick();
        assertTrue(AccountBackend.waitFor(activity::isFinishing));
        // Read fresh from the server after complete, the avatar is still the uploaded URL, not the
        // old one.
        assertEquals(uploaded, api.getUser().execute().body().getData().getHeadImg());
        assertEquals("小球", UserCache.getCachedUser().getNickname());
    }
}
