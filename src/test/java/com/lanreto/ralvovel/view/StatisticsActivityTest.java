/*
 * Signs in through MemberBackend and walks the admin screens as a user would: About shows the
 * admin card, a click opens StatisticsActivity, and rows in its sections container start the
 * payments and feedback screens, which are built from the captured intents. Views are found by
 * their text through a recursive search, and clicks climb to the nearest ancestor that has a click
 * listener, because the label itself need not be clickable. Content filled from the server arrives
 * asynchronously, so MemberBackend.until polls for the expected text before asserting.
 */
package com.lanreto.ralvovel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.api.req.VideoFeedbackReq;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J8-J10: an admin reaches the ops statistics from About, then a month's payments and the pending feedback. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsActivityTest {
    /**
     * The phone number signed in as the admin; plain users in these tests use other numbers.
     */
    private static final String ADMIN = "13800000000";

    /** The first view under root whose text is the given one. */
    private static View find(View view, String text) {
        // The search is depth first in child order; contentEquals compares the CharSequence
        // without building a String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        // Returns null when no view under the root has the text.
        return null;
    }

    /** The clickable view that holds the text (a row or a metric). */
    private static void click(Activity a, String text) {
        // A text missing from sections leaves v null, and the loop below then fails with a
        // NullPointerException.
        View v = find(a.findViewById(R.id.sections), text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    private static StatisticsActivity openFromAbout() throws Exception {
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        // The admin card must be visible before it is clicked.
        assertEquals(View.VISIBLE, about.findViewById(R.id.admin_area_card).getVisibility());
        StatisticsActivity stats = MemberBackend.openByClick(about, R.id.admin_area_card, StatisticsActivity.class);
        // The overview has loaded once the 总用户 figure shows up in sections.
        MemberBackend.until(() -> find(stats.findViewById(R.id.sections), "总用户") != null);
        return stats;
    }

    /** J8 + J9: overview figures, then a month row opens that month's payments. */
    @Test
    public void adminOpensOverviewAndAMonthsPayments() throws Exception {
        MemberBackend.signIn(ADMIN);
        StatisticsActivity stats = openFromAbout();
        // The generation line must start with 数据生成于.
        assertTrue(((TextView) stats.findViewById(R.id.tv_generated)).getText().toString().startsWith("数据生成于"));
        // The current month in Asia/Shanghai as YYYY-MM, the label of that month's row.
        String month = java.time.YearMonth.now(java.time.ZoneId.of("Asia/Shanghai")).toString();

        click(stats, month);
        Intent next = shadowOf(stats).getNextStartedActivity();
        assertEquals(month, next.getStringExtra(OpsPaymentActivity.EXTRA_MONTH));
        // Building from the captured intent hands the month extra to the payments screen.
        OpsPaymentActivity payments = Robolectric.buildActivity(OpsPaymentActivity.class, next).setup().get();
        // The month has no payments, so the screen settles on its empty text.
        MemberBackend.until(() -> find(payments.findViewById(R.id.sections), "没有收款记录") != null);
        // Year from the first four characters, month parsed as an int, so a month part of 03 gives
        // 3月 without the leading zero.
        assertEquals(month.substring(0, 4) + "年" + Integer.parseInt(month.substring(5)) + "月收款",
                ((TextView) payments.findViewById(R.id.tv_title)).getText().toString());
    }

    /** J10: pending feedback opens the list; resolving a card removes it. */
    @Test
    public void adminResolvesPendingFeedback() throws Exception {
        MemberBackend.signIn("13700000401");
        // A plain user submits feedback through the API directly; execute runs the call
        // synchronously, so it exists before the admin looks.
        MemberBackend.api().submitFeedback(new VideoFeedbackReq(null, "回合识别漏了一分")).execute();
        MemberBackend.signIn(ADMIN);
        StatisticsActivity stats = openFromAbout();
        click(stats, "待处理反馈");
        Intent next = shadowOf(stats).getNextStartedActivity();
        OpsFeedbackActivity feedback = Robolectric.buildActivity(OpsFeedbackActivity.class, next).setup().get();
        MemberBackend.until(() -> find(feedback.findViewById(R.id.sections), "回合识别漏了一分") != null);

        // The card is the parent of the feedback text, so the search for 完成 below stays within
        // that one card.
        View card = (View) find(feedback.findViewById(R.id.sections), "回合识别漏了一分").getParent();
        find(card, "完成").performClick();
        // Waits for the 已完成 toast that follows a resolved feedback.
        MemberBackend.until(() -> "已完成".equals(ShadowToast.getTextOfLatestToast()));
        // The resolved card is gone from the list.
        assertNull(find(feedback.findViewById(R.id.sections), "回合识别漏了一分"));
    }

    /** The admin gate: no admin card for a plain user, and the server refuses the overview. */
    @Test
    public void plainUserGetsNoAdminEntryAndNoFigures() throws Exception {
        MemberBackend.signIn("13700000402");
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        // A plain user's About screen hides the admin card.
        assertEquals(View.GONE, about.findViewById(R.id.admin_area_card).getVisibility());

        // Opened directly, the statistics screen still asks the server, which refuses the request.
        StatisticsActivity stats = Robolectric.setupActivity(StatisticsActivity.class);
        MemberBackend.until(() -> stats.findViewById(R.id.error_scroll).getVisibility() == View.VISIBLE);
        assertTrue(((TextView) stats.findViewById(R.id.tv_error)).getText().toString().contains("无权限"));
        // On refusal no sections are added.
        assertEquals(0, ((ViewGroup) stats.findViewById(R.id.sections)).getChildCount());
    }
}
