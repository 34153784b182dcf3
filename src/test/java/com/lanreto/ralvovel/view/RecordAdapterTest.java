/*
 * Drives RecordAdapter directly, creating and binding holders against a plain RecyclerView parent
 * instead of laying out a visible list. setUp fills the UserCache static fields with a parsed
 * profile and member, clears the app's SharedPreferences and records every refresh callback in a
 * list, so each test starts from the same user and an empty preference store. The tests check the
 * view-type sequence as pages are set and appended, the badge text and icon for each upload
 * status, the duration fallback, which activity a row or header control starts, and the retry
 * entry's count read from preferences.
 */
package com.lanreto.ralvovel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.TennisApp;
import com.lanreto.ralvovel.api.resp.MemberResp;
import com.lanreto.ralvovel.api.resp.PageResult;
import com.lanreto.ralvovel.api.resp.UserProfileResp;
import com.lanreto.ralvovel.api.resp.VideoResp;

import app.session.AppHelper;
import app.session.UserCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** J1-J4 on the home list's adapter: rows, upload badges, row and header targets, the retry entry. */
@RunWith(RobolectricTestRunner.class)
public class RecordAdapterTest {
    // RecordAdapter's view types
    private static final int HEADER = 0, EMPTY = 1, RECORD = 2, LOADING = 3, NO_MORE = 4, YEAR_SUMMARY = 5;

    /**
     * Real activity that serves as the adapter's context; started activities are read back from
     * its shadow.
     */
    private RecordActivity host;
    private RecyclerView parent;
    private RecordAdapter adapter;
    /**
     * Holds each boolean the adapter hands to its refresh callback, since refreshes::add is passed
     * as that callback.
     */
    private final List<Boolean> refreshes = new ArrayList<>();

    @Before
    public void setUp() {
        Gson gson = new Gson();
        // The header test expects this profile to render gender false as 女 and handType LEFT as 左.
        UserCache.cachedUser = gson.fromJson("{\"nickname\":\"小李\",\"ntrp\":\"3.5\",\"gender\":false,\"handType\":\"LEFT\"}", UserProfileResp.class);
        UserCache.cachedUserTime = System.currentTimeMillis();
        // A vodDuration of 5400000 ms is 90 minutes, which the header shows as 1小时30分钟.
        UserCache.cachedMember = gson.fromJson("{\"vip\":\"FREE\",\"privilegeBalance\":{\"vodDuration\":5400000}}", MemberResp.class);
        UserCache.cachedMemberTime = System.currentTimeMillis();
        TennisApp.refreshMemberInfo = false;
        ((SharedPreferences) AppHelper.getInstance().target).edit().clear().commit();
        // setupActivity takes RecordActivity through create, start and resume before the adapter
        // uses it.
        host = Robolectric.setupActivity(RecordActivity.class);
        // The parent is only the ViewGroup that rows are inflated against; it is never attached to
        // the adapter.
        parent = new RecyclerView(host);
        parent.setLayoutManager(new LinearLayoutManager(host));
        adapter = new RecordAdapter(refreshes::add, host);
    }

    /**
     * Every built video has the duration text "95.0", type 1 and the current date; only the id,
     * source and upload status vary.
     */
    private static VideoResp video(String id, String source, String uploadStatus) {
        VideoResp v = new VideoResp();
        v.setVideoId(id);
        v.setVideoSource(source);
        v.setVideoUploadStatus(uploadStatus);
        v.setVideoDuration("95.0");
        v.setCreateDate(new Date());
        v.setType(1);
        return v;
    }

    /**
     * Builds page 1 whose total equals the row count, so a page with fewer rows than pageSize is a
     * short page.
     */
    private static PageResult<VideoResp> page(int pageSize, VideoResp... rows) {
        List<VideoResp> list = new ArrayList<>();
        for (VideoResp r : rows) list.add(r);
        return new PageResult<>(1, pageSize, rows.length, list);
    }

    /**
     * Does what RecyclerView would do for one position: create a holder of that position's view
     * type, then bind it.
     */
    private RecyclerView.ViewHolder bound(int position) {
        RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    @Test
    public void pagingShowsHeaderEmptyRecordsLoadingAndNoMoreRows() {
        // With no data the adapter shows two items: the header at 0 and the empty row at 1.
        assertEquals(2, adapter.getItemCount());
        assertEquals(HEADER, adapter.getItemViewType(0));
        assertEquals(EMPTY, adapter.getItemViewType(1));

        // a full first page: header, two rows, footer; a year summary gets its own row type
        adapter.setData(page(2, video("V1", "record", "UPLOADED"), video("Y1", "year_summary", null)));
        // Four items: header, two rows and the footer at position 3.
        assertEquals(4, adapter.getItemCount());
        assertEquals(RECORD, adapter.getItemViewType(1));
        assertEquals(YEAR_SUMMARY, adapter.getItemViewType(2));
        // While loading, the footer position reports LOADING.
        adapter.setLoading(true);
        assertEquals(LOADING, adapter.getItemViewType(3));
        adapter.setLoading(false);

        // a short next page ends the paging
        adapter.addData(page(2, video("V3", "upload", "WAIT")));
        // One row on a page of size 2 is short, so the count is 5: header, three rows and the
        // NO_MORE footer.
        assertEquals(5, adapter.getItemCount());
        assertEquals(RECORD, adapter.getItemViewType(3));
        assertEquals(NO_MORE, adapter.getItemViewType(4));
    }

    @Test
    public void uploadBadgesFollowTheUploadStatus() {
        adapter.setData(page(20, video("V1", "record", "UPLOADED"), video("V2", "record", "UPLOADING"),
                video("V3", "record", "NOT_UPLOADED")));
        bound(0); // the header, which the record rows write the total count into
        String[] texts = {"已备份", "备份中", "待备份"};
        int[] icons = {R.drawable.uploaded, R.drawable.uploading, R.drawable.wait_upload};
        // Row i + 1 carries the i-th status, because position 0 is the header; UPLOADED, UPLOADING
        // and NOT_UPLOADED map to the i-th text and icon.
        for (int i = 0; i < 3; i++) {
            View row = bound(i + 1).itemView;
            assertEquals(texts[i], ((TextView) row.findViewById(R.id.upload_status_text)).getText().toString());
            // getCreatedFromResId tells which drawable resource the badge image was loaded from.
            assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.upload_status_ic)).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void aRecordWithoutUploadStatusWaitsForBackup() {
        // A null upload status gets the same 待备份 badge as NOT_UPLOADED.
        adapter.setData(page(20, video("V1", "record", null)));
        bound(0);
        View row = bound(1).itemView;
        assertEquals("待备份", ((TextView) row.findViewById(R.id.upload_status_text)).getText().toString());
    }

    @Test
    public void aRecordWithoutDurationShowsZeroMinutes() {
        // Both a null and an empty duration string must fall back to 0分钟 rather than fail to
        // parse.
        VideoResp noDuration = video("V1", "record", "UPLOADED");
        noDuration.setVideoDuration(null);
        VideoResp emptyDuration = video("V2", "record", "UPLOADED");
        emptyDuration.setVideoDuration("");
        adapter.setData(page(20, noDuration, emptyDuration));
        bound(0);
        assertEquals("0分钟", ((TextView) bound(1).itemView.findViewById(R.id.tv_duration)).getText().toString());
        assertEquals("0分钟", ((TextView) bound(2).itemView.findViewById(R.id.tv_duration)).getText().toString());
    }

    @Test
    public void recordRowOpensDetailAndYearSummaryOpensAiSummary() {
        // The source is upper case here and lower case in the paging test; both are treated as a
        // year summary.
        adapter.setData(page(20, video("V1", "record", "UPLOADED"), video("Y1", "YEAR_SUMMARY", null)));
        bound(0);
        // A record row opens the detail screen when the whole row is tapped.
        bound(1).itemView.performClick();
        Intent detail = shadowOf(host).getNextStartedActivity();
        assertEquals(VideoDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("V1", detail.getStringExtra("videoId"));

        // A year summary row opens the AI summary only through its play button, and carries its
        // own id as videoId.
        bound(2).itemView.findViewById(R.id.btn_play_pause).performClick();
        Intent summary = shadowOf(host).getNextStartedActivity();
        assertEquals(AISummaryActivity.class.getName(), summary.getComponent().getClassName());
        assertEquals("Y1", summary.getStringExtra("videoId"));
    }

    @Test
    public void headerShowsProfileMemberTimeAndOpensSettingsAndSubscribe() {
        // The header is bound with no data set, so it shows only the cached profile and member.
        View header = bound(0).itemView;
        assertEquals("小李", ((TextView) header.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("女", ((TextView) header.findViewById(R.id.tv_gender)).getText().toString());
        assertEquals("左", ((TextView) header.findViewById(R.id.tv_hand)).getText().toString());
        assertEquals("1小时30分钟", ((TextView) header.findViewById(R.id.tv_member_time)).getText().toString());
        // A FREE member is offered the upgrade button.
        assertEquals("成为Pro会员", ((TextView) header.findViewById(R.id.btn_upgrade)).getText().toString());
        // no pending uploads: the retry entry stays hidden
        assertEquals(View.GONE, header.findViewById(R.id.btn_retry_upload).getVisibility());

        header.findViewById(R.id.setting).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        header.findViewById(R.id.btn_upgrade).performClick();
        assertEquals(MemberSubscribeActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        // The list must equal exactly [true], so one tap makes one refresh call with true.
        header.findViewById(R.id.refresh_record).performClick();
        assertEquals(List.of(true), refreshes);
    }

    /**
     * Only keys with the pending_upload_ prefix count: the two uploads give 2条, and
     * last_logged_date is not counted.
     */
    @Test
    public void pendingUploadsShowTheRetryEntryWithTheirCount() {
        ((SharedPreferences) AppHelper.getInstance().target).edit()
                .putString("pending_upload_VCR1", "{}").putString("pending_upload_VCR2", "{}")
                .putString("last_logged_date", "2026-01-01").commit();
        View header = bound(0).itemView;
        assertEquals(View.VISIBLE, header.findViewById(R.id.btn_retry_upload).getVisibility());
        assertTrue(((TextView) header.findViewById(R.id.tv_retry_upload_text)).getText().toString().contains("2条"));
    }
}
