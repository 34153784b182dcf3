/*
 * Checks the benefit ledger opened from Settings and the two duration formatters behind it. The
 * first test signs in a fresh user and opens the ledger by clicking its Settings item. It then
 * runs the main looper until the new-user row has loaded from the backend, and only then reads
 * that row's cells. The second test calls both formatters directly, with no screen running.
 */
package com.lanreto.ralvovel.view;

import static org.junit.Assert.assertEquals;

import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.api.resp.MemberPrivilege;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J6: the benefit-time ledger from Settings; the duration formats it and the member card use. */
@RunWith(RobolectricTestRunner.class)
public class MemberPrivilegeDetailTableActivityTest {

    @Test
    public void settingsOpensTheLedgerWithTheNewUserRow() throws Exception {
        MemberBackend.signIn("13700000301");
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        MemberPrivilegeDetailTableActivity table = MemberBackend.openByClick(settings, R.id.member_privilege_list, MemberPrivilegeDetailTableActivity.class);
        MemberBackend.until(() -> TableRows.titles(table).contains("新用户权益"));
        assertEquals("权益明细", ((android.widget.TextView) table.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("每月权益自动重置", TableRows.cell(table, "新用户权益", R.id.column1));
        assertEquals("当前余额: 1小时", TableRows.cell(table, "新用户权益", R.id.column2));
    }

    @Test
    public void durationsDropZeroPartsAndSubSecondRests() {
        MemberPrivilegeDetailTableActivity table = new MemberPrivilegeDetailTableActivity();
        // 3,725,000 ms is 3,725 s, which is 1 hour (3,600 s), 2 minutes (120 s) and 5 seconds, so
        // all three parts show.
        assertEquals("1小时2分钟5秒", table.formatDuration(3_725_000L));
        // 120,000 ms is exactly 2 minutes, so the zero hour and zero second parts are dropped.
        assertEquals("2分钟", table.formatDuration(120_000L));
        // Less than a second rounds down to zero seconds, and null is shown the same way instead
        // of failing.
        assertEquals("0秒", table.formatDuration(999L));
        assertEquals("0秒", table.formatDuration(null));

        MemberPrivilege balance = new MemberPrivilege();
        balance.setVodDuration(5_400_000L);
        // The member card's format stops at minutes. 5,400,000 ms is 90 minutes, shown as 1 hour
        // 30 minutes, while 59,999 ms falls short of a minute and reads 0 minutes.
        assertEquals("1小时30分钟", balance.formatDuration());
        balance.setVodDuration(59_999L);
        assertEquals("0分钟", balance.formatDuration());
    }
}
