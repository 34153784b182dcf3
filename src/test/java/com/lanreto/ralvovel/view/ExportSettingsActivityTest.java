package com.lanreto.ralvovel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.api.RetrofitClient;
import com.lanreto.ralvovel.api.resp.MemberResp;

import app.session.UserCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J3: the export settings count the rallies; slow motion and speed are member-only and need detected hits. */
@RunWith(RobolectricTestRunner.class)
public class ExportSettingsActivityTest {

    /**
     * Puts the membership straight into the session cache, stamped with the current time; vip is
     * the level string the screen reads, here "FREE" or "VIP".
     */
    private static void member(String vip) {
        MemberResp member = new MemberResp();
        member.setVip(vip);
        UserCache.cachedMember = member;
        UserCache.cachedMemberTime = System.currentTimeMillis();
    }

    private static Intent settings() {
        // The rallies extra holds two ranges, 1000-3000 ms and 4000-9000 ms, so the rally count
        // below reads 2.
        return new Intent()
                .putExtra("videoId", "vd1")
                .putExtra("videoUri", "/sdcard/DCIM/match.mp4")
                .putExtra("rallies", "[{\"startMs\":1000,\"endMs\":3000},{\"startMs\":4000,\"endMs\":9000}]");
    }

    @Test
    public void freeMemberCannotPickSlowMotionOrSpeed() {
        // Sets the API address only when no earlier test in this JVM has set one, so an address
        // already in place is kept.
        if (System.getProperty(RetrofitClient.BASE_URL_SETTING) == null) {
            System.setProperty(RetrofitClient.BASE_URL_SETTING, "http://127.0.0.1:9/api/");
        }
        member("FREE");
        ExportSettingsActivity activity = Robolectric.buildActivity(ExportSettingsActivity.class, settings()).setup().get();
        assertEquals("回合数：2", ((TextView) activity.findViewById(R.id.video_rounds_count)).getText().toString());
        assertFalse(((SeekBar) activity.findViewById(R.id.speed_seekbar)).isEnabled());

        MaterialButtonToggleGroup group = activity.findViewById(R.id.toggle_group_hit_range);
        group.check(R.id.btn_near_only);
        // The near-only pick is undone: the group falls back to no slow motion and a toast gives
        // the reason.
        assertEquals(R.id.no_slow, group.getCheckedButtonId());
        assertEquals("请升级会员后使用特效-应用击球慢放", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void memberWithDetectedHitsPicksNearSideSlowMotion() throws Exception {
        // A fresh server with the video file on the device and the default import source, so its
        // state holds one near-side hit at 4500 ms.
        DetailBackend backend = DetailBackend.start("LOCAL", true);
        try {
            member("VIP");
            ExportSettingsActivity activity = Robolectric.buildActivity(ExportSettingsActivity.class, settings()).setup().get();
            assertTrue(((SeekBar) activity.findViewById(R.id.speed_seekbar)).isEnabled());
            MaterialButtonToggleGroup group = activity.findViewById(R.id.toggle_group_hit_range);
            // The hit events arrive from video/event/list; until then the choice is refused.
            DetailBackend.await(() -> {
                // Tried again on every poll, because each refused pick resets the group until the
                // events have loaded.
                group.check(R.id.btn_near_only);
                return group.getCheckedButtonId() == R.id.btn_near_only;
            });
        } finally {
            backend.stop();
        }
    }
}
