/*
 * Tests AISummaryActivity against a backend that each test starts in setUp and stops in tearDown.
 * setUp saves a summary of three rallies and keeps its id. Each test first puts a member with a
 * given vip value into UserCache and then launches the activity with that id. The VIP test turns
 * the main looper with a moving clock until the AI text arrives, then checks the title, the rally
 * count and the launch of the export screen. The FREE test checks that the AI button leads to
 * MemberSubscribeActivity.
 */
package com.lanreto.ralvovel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.api.resp.MemberResp;

import app.session.UserCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The AI summary page (ends J6, starts J7): it shows the saved summary, asks the server for the AI
 * text when the member may have it, and opens the export; a free member is sent to the offer.
 */
@RunWith(RobolectricTestRunner.class)
public class AISummaryActivityTest {
    private DetailBackend backend;
    private String summaryId;

    @Before
    public void setUp() throws Exception {
        backend = DetailBackend.start("LOCAL", true);
        // The three rallies all come from one source video and each lasts 2000 ms, so the count 3
        // that the VIP test expects in the subtitle and in the AI text comes from this list.
        String body = "{\"videoName\":\"我的网球总结\",\"rallies\":[{\"sourceVideoId\":\"vd1\",\"startMs\":1000,\"endMs\":3000},"
                + "{\"sourceVideoId\":\"vd1\",\"startMs\":4000,\"endMs\":6000},{\"sourceVideoId\":\"vd1\",\"startMs\":7000,\"endMs\":9000}]}";
        summaryId = backend.summary(body);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * The member is written straight into UserCache with the current time as its cache time, so
     * the activity reads this vip value. It has to run before the activity is built.
     */
    private static void member(String vip) {
        MemberResp member = new MemberResp();
        member.setVip(vip);
        UserCache.cachedMember = member;
        UserCache.cachedMemberTime = System.currentTimeMillis();
    }

    /** Runs the main looper, clock included (the AI text is polled every few seconds). */
    private static void awaitWithClock(BooleanSupplier condition) throws InterruptedException {
        // Each pass checks the condition, gives up after 20 s of wall time, and moves the looper
        // clock 500 ms so that timed polls fire. The short sleep gives network threads time to
        // answer.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in time");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
    }

    private static String text(AISummaryActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void memberGetsTheAiTextAndCanSaveTheVideo() throws Exception {
        member("VIP");
        // withAi is true so that the page asks the server for the AI text; the free-member test
        // leaves this extra out.
        Intent intent = new Intent().putExtra("videoId", summaryId).putExtra("withAi", true);
        AISummaryActivity activity = Robolectric.buildActivity(AISummaryActivity.class, intent).setup().get();

        // The wait is on the AI content because it fills only after a polled server answer; the
        // asserts that follow read views the activity has already had time to set.
        awaitWithClock(() -> text(activity, R.id.tv_summary_content).length() > 0);
        assertEquals("我的网球总结", text(activity, R.id.tv_main_title));
        assertTrue(text(activity, R.id.tv_subtitle).startsWith("共 3 个精彩回合"));
        assertTrue(text(activity, R.id.tv_summary_content).contains("3 个精彩回合"));

        activity.findViewById(R.id.btn_save_video).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AISummaryExportActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(summaryId, next.getStringExtra("videoId"));
    }

    @Test
    public void freeMemberIsSentToTheMemberOffer() throws Exception {
        member("FREE");
        Intent intent = new Intent().putExtra("videoId", summaryId);
        AISummaryActivity activity = Robolectric.buildActivity(AISummaryActivity.class, intent).setup().get();
        DetailBackend.await(() -> text(activity, R.id.tv_subtitle).length() > 0);

        activity.findViewById(R.id.ai_summary_btn).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MemberSubscribeActivity.class.getName(), next.getComponent().getClassName());
    }
}
