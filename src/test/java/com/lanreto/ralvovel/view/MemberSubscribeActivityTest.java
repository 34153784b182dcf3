/*
 * Exercises the membership screen against the test backend, using the signed-in user that
 * MemberBackend caches. The tests cover subscribing, the payment answer, the agreement link and
 * invite-code binding. Each test signs a phone in first and then opens the screen with open(),
 * which runs the main looper until the member number, the plan list, the privilege area and the
 * first invite-code digit are all filled from server answers. Assertions made before that point
 * would see empty views. The payment result the screen receives comes from PayTask's static answer
 * field, which one test sets and then restores.
 */
package com.lanreto.ralvovel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.api.resp.OrderResp;
import com.lanreto.ralvovel.api.resp.PageResult;
import com.lanreto.ralvovel.api.resp.UserProfileResp;

import java.lang.reflect.Field;

import app.session.UserCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J1-J5: the membership screen against the stand-in server; Alipay's stand-in never pays. */
@RunWith(RobolectricTestRunner.class)
public class MemberSubscribeActivityTest {

    /**
     * Reads a TextView's text. Every text assertion and wait condition in this class goes through
     * it.
     */
    private static String text(MemberSubscribeActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static MemberSubscribeActivity open() throws Exception {
        MemberSubscribeActivity a = Robolectric.setupActivity(MemberSubscribeActivity.class);
        // The yearly plan layout must have more than one child, not just any child, so the wait
        // holds until more than its first child has been added.
        MemberBackend.until(() -> text(a, R.id.tv_member_no).startsWith("会员编号")
                && ((LinearLayout) a.findViewById(R.id.layout_yearly_plan)).getChildCount() > 1
                && ((LinearLayout) a.findViewById(R.id.pro_member_privilege_area)).getChildCount() > 0
                && !text(a, R.id.invite_code_text_1).isEmpty());
        return a;
    }

    /** J1 + J2: the agreement dialog leads to order/create and Alipay, whose answer is "not paid". */
    @Test
    public void subscribingIsToldThePaymentDidNotGoThrough() throws Exception {
        MemberBackend.signIn("13700000101");
        MemberSubscribeActivity a = open();
        // A newly signed-in user has no paid membership, so the card shows the free tier.
        assertTrue(text(a, R.id.show_my_card).contains("免费版"));

        // The agreement box is left unticked, so confirm shows the agreement dialog, and that
        // dialog's positive button then places the order.
        a.findViewById(R.id.layout_monthly_plan).performClick();
        a.findViewById(R.id.btn_confirm_subscribe).performClick();
        MemberBackend.until(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait ends only on the toast for the cancelled payment, so the order has been created
        // by the time the list is queried.
        MemberBackend.until(() -> "支付未完成：已取消支付".equals(ShadowToast.getTextOfLatestToast()));

        // Because the payment was not completed, exactly one order stays in WAIT_PAY and the
        // member level stays FREE.
        PageResult<OrderResp> waiting = MemberBackend.api().getOrderList(1, 20, null, null, "WAIT_PAY", null, null, null)
                .execute().body().getData();
        assertEquals(1, waiting.getTotal());
        assertEquals("Pro会员（月度）", waiting.getData().get(0).getOrderName());
        assertEquals("FREE", MemberBackend.api().getMemberDetail().execute().body().getData().getVip());
    }

    /** A paid answer (set here, in a test only) is reported and the member is fetched again. */
    @Test
    public void aPaidAnswerIsReportedAndTheMemberRefreshed() throws Exception {
        // The static field is set through reflection, so every payment in this JVM returns this
        // value until the finally block puts the other value back. Without that restore, later
        // tests would also receive this answer.
        Field answer = Class.forName("com.alipay.sdk.app.PayTask").getDeclaredField("answer");
        answer.setAccessible(true);
        answer.set(null, "9000");
        try {
            MemberBackend.signIn("13700000105");
            MemberSubscribeActivity a = open();
            ((CheckBox) a.findViewById(R.id.cb_agree_protocol)).setChecked(true);
            a.findViewById(R.id.btn_confirm_subscribe).performClick();
            MemberBackend.until(() -> "支付成功".equals(ShadowToast.getTextOfLatestToast()));
            // Clearing the cached member and then waiting for it to be filled again shows that the
            // screen fetches the member after a paid answer.
            UserCache.cachedMember = null;
            MemberBackend.until(() -> UserCache.cachedMember != null);
        } finally {
            answer.set(null, "6001");
        }
    }

    /** J2: the member agreement link opens the agreement of type member. */
    @Test
    public void protocolTermsOpenTheMemberAgreement() throws Exception {
        MemberBackend.signIn("13700000102");
        MemberSubscribeActivity a = Robolectric.setupActivity(MemberSubscribeActivity.class);
        // The link starts the agreement screen within the click itself, so the intent can be read
        // right away without running the looper.
        a.findViewById(R.id.tv_protocol_terms).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AgreementActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("member", next.getStringExtra("type"));
    }

    /** J3 + J4 + J5: B binds A's invite code; A sees the code, copies it, counts B and lists B. */
    @Test
    public void bindingAnInviteCodeShowsOnBothSides() throws Exception {
        // Signing in as the inviter first lets the test read that user's code from the server.
        // Signing in as the invitee then replaces the cached user that the screen reads.
        UserProfileResp inviter = MemberBackend.signIn("13700000103");
        String inviteCode = MemberBackend.api().getRecommendData().execute().body().getData().getRecommendCode();
        UserProfileResp invitee = MemberBackend.signIn("13700000104");
        MemberSubscribeActivity b = open();
        ((EditText) b.findViewById(R.id.et_invite_code)).setText(inviteCode);
        b.findViewById(R.id.btn_redeem).performClick();
        // Binding is confirmed first by the inviter's nickname appearing on the invitee's screen,
        // then by the latest toast.
        MemberBackend.until(() -> text(b, R.id.recommend_user).equals("邀请人：" + inviter.getNickname()));
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());

        MemberBackend.signIn("13700000103");
        MemberSubscribeActivity a = open();
        // The code is spread over six views, so joining their texts in order must give back the
        // whole code read from the API.
        StringBuilder code = new StringBuilder();
        for (int id : new int[]{R.id.invite_code_text_1, R.id.invite_code_text_2, R.id.invite_code_text_3,
                R.id.invite_code_text_4, R.id.invite_code_text_5, R.id.invite_code_text_6}) {
            code.append(text(a, id));
        }
        assertEquals(inviteCode, code.toString());
        // The inviter now counts exactly one referral: the invitee bound above.
        assertEquals("1", text(a, R.id.recommendCount));
        // Clicking the copy layout puts the code on the system clipboard as the first item of the
        // primary clip.
        a.findViewById(R.id.copy_invite_code_layout).performClick();
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(inviteCode, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The invite list opens as the referral table, which loads its rows asynchronously, so the
        // test waits for the invitee's nickname to appear.
        RecommendTableActivity table = MemberBackend.openByClick(a, R.id.invite_list_layout, RecommendTableActivity.class);
        MemberBackend.until(() -> TableRows.titles(table).contains(invitee.getNickname()));
        assertEquals("邀请记录", ((TextView) table.findViewById(R.id.tv_title)).getText().toString());
    }
}
