/*
 * Runs the home screen against a fresh account server for each test. Records are created through
 * the API before the screen opens, so the list can be checked page by page through its header,
 * record, footer and no-more rows. Other tests check that the header shows the signed-in profile
 * and membership, and that an update offer read from the string cache can be declined when the
 * installed version is not on the force list.
 */
package com.lanreto.ralvovel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.api.RetrofitClient;
import com.lanreto.ralvovel.api.ServerApi;
import com.lanreto.ralvovel.api.req.InitVideo4ClientReq;

import app.cache.TimedStringCache;
import app.session.AppHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** J1 and J5 against the stand-in backend: the paged home list of a signed-in user, the daily event, the tabs. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void setUp() throws Exception {
        AccountBackend.start();
        // Drops the client's static Retrofit instance so one built for an earlier server is not
        // reused here.
        ReflectionHelpers.setStaticField(RetrofitClient.class, "retrofit", null);
    }

    @Test
    public void listPagesRecordsUntilNoMore() throws Exception {
        AccountBackend.signIn("13900000021");
        ServerApi api = RetrofitClient.getClient().create(ServerApi.class);
        // 21 records is one more than the first page of 20, so a second page exists and holds one
        // record.
        for (int i = 0; i < 21; i++) {
            InitVideo4ClientReq req = new InitVideo4ClientReq();
            req.setTitle("match-" + i + ".mp4");
            req.setVideoSource("record");
            req.setVideoDuration(60000L + i);
            assertTrue(api.initVideoForClient(req).execute().body().ifSuccess());
        }
        HomeActivity activity = Robolectric.setupActivity(HomeActivity.class);
        RecyclerView list = activity.findViewById(R.id.rv_main);
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        // header + the first 20 records + footer
        assertTrue(AccountBackend.waitFor(() -> adapter.getItemCount() == 22));
        // View type 0 is the header row and type 2 a record row.
        assertEquals(0, adapter.getItemViewType(0));
        assertEquals(2, adapter.getItemViewType(1));

        // Scrolling to the footer at 21 is followed by an explicit measure and layout so the rows
        // are bound, which is what asks for the next page.
        list.scrollToPosition(21);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // 23 rows are the header, 21 records and a closing row, which is now the no-more row of
        // type 4 instead of the footer.
        assertTrue(AccountBackend.waitFor(() -> adapter.getItemCount() == 23));
        assertEquals(4, adapter.getItemViewType(22)); // no-more row
        // Today's date in the default locale, the format the stored key must match.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        assertEquals(today, ((SharedPreferences) AppHelper.getInstance().preferences).getString("last_logged_date", ""));

        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        nav.setSelectedItemId(R.id.navigation_record);
        // Choosing the record tab starts the record screen and finishes home.
        assertEquals(RecordActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void headerShowsTheSignedInProfileAndMembership() throws Exception {
        AccountBackend.signIn("13900000022");
        HomeActivity activity = Robolectric.setupActivity(HomeActivity.class);
        RecyclerView list = activity.findViewById(R.id.rv_main);
        // Waits until the header row is bound and its member-time label has text.
        assertTrue(AccountBackend.waitFor(() -> list.getChildCount() > 0
                && ((TextView) list.getChildAt(0).findViewById(R.id.tv_member_time)).getText().length() > 0));
        android.view.View header = list.getChildAt(0);
        // The expected nickname ends in 0022, the last four digits of the number signed in with.
        assertEquals("网球人0022", ((TextView) header.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("成为Pro会员", ((TextView) header.findViewById(R.id.btn_upgrade)).getText().toString());
        // A new account has no records, so the list holds just the header and one empty row.
        assertEquals(2, list.getAdapter().getItemCount()); // header + empty row
    }

    @Test
    public void updateForAVersionNotInTheForceListCanBeDeclined() throws Exception {
        AccountBackend.signIn("13900000023");
        // installed 1.0.0 is a prefix of the listed 1.0.0.1, but is not listed itself
        TimedStringCache.put("latest_version", "1.1.0");
        TimedStringCache.put("download_latest_link", "http://127.0.0.1:9/ralvovel-latest.apk");
        TimedStringCache.put("upgrade_force_version", "1.0.0.1,1.1.0");
        TimedStringCache.put("upgrade_desc", "[\"回合识别更准确\"]");
        try {
            Robolectric.setupActivity(HomeActivity.class);
            assertTrue(AccountBackend.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            Button later = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            assertEquals("暂不更新", later.getText().toString());
            later.performClick();
            assertTrue(AccountBackend.waitFor(() -> !dialog.isShowing()));
            assertEquals("取消更新，可在设置->关于页面手动更新", ShadowToast.getTextOfLatestToast());
        } finally {
            // The cache entries are static, so they are cleared even when an assertion fails,
            // keeping later tests from seeing an update.
            TimedStringCache.entries.clear();
        }
    }
}
