/*
 * Tests the referral table's data source by calling refreshData directly, without starting the
 * activity. One test shows that page 2 comes back empty while keeping its page number. The other
 * signs the inviter and the invitee in by turns and binds the invitee to the inviter's code. It
 * then checks that the inviter's first row changes its subtitle once the invitee's video has an
 * uploaded rally.
 */
package com.lanreto.ralvovel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanreto.ralvovel.api.ServerApi;
import com.lanreto.ralvovel.api.req.BindRecommendReq;
import com.lanreto.ralvovel.api.req.InitVideo4ClientReq;
import com.lanreto.ralvovel.api.req.RallyUploadReq;
import com.lanreto.ralvovel.api.resp.GameRallyResp;
import com.lanreto.ralvovel.api.resp.PageResult;
import com.lanreto.ralvovel.view.table.TableItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;

/** Rows of the yearly referral list; paging: the list comes whole with page 1, so page 2 is empty and scrolling stops. */
@RunWith(RobolectricTestRunner.class)
public class RecommendTableActivityTest {

    @Test
    public void pagesAfterTheFirstAreEmpty() {
        // Page 2 is requested with an empty filter map. It returns its page number and no rows,
        // which is what lets the list stop paging.
        PageResult<TableItem> page2 = new RecommendTableActivity().refreshData(2, 20, new HashMap<>(), null);
        assertEquals(2, page2.getCurrentPage());
        assertTrue(page2.getData().isEmpty());
    }

    /** A referred user's row reads 成功分析 once that user has an analysed video, 待分析 before. */
    @Test
    public void rowReadsAnalysedOnceTheReferredUserHasAnAnalysedVideo() throws Exception {
        MemberBackend.signIn("13700000111");
        String code = MemberBackend.api().getRecommendData().execute().body().getData().getRecommendCode();
        MemberBackend.signIn("13700000112");
        ServerApi api = MemberBackend.api();
        api.bindRecommend(new BindRecommendReq(code)).execute();
        InitVideo4ClientReq video = new InitVideo4ClientReq();
        video.setTitle("match.mp4");
        video.setVideoDuration(20000L);
        // Initialising the video yields the id that the rally upload attaches to. At this point
        // the video has no rally yet.
        String videoId = api.initVideoForClient(video).execute().body().getData().getVideoId();

        MemberBackend.signIn("13700000111");
        // Signing the inviter back in makes refreshData read that user's referrals, with the
        // invitee as the first row.
        assertEquals("待分析", new RecommendTableActivity().refreshData(1, 20, new HashMap<>(), null).getData().get(0).getItemSubTitle());

        MemberBackend.signIn("13700000112");
        GameRallyResp rally = new GameRallyResp();
        rally.setStartMs(1000);
        rally.setEndMs(5000);
        // One rally from 1,000 to 5,000 ms is uploaded for the video, after which the inviter's
        // row reports it as analysed.
        RallyUploadReq rallies = new RallyUploadReq();
        rallies.setVideoId(videoId);
        rallies.setRallies(Collections.singletonList(rally));
        api.uploadRally(rallies).execute();

        MemberBackend.signIn("13700000111");
        assertEquals("成功分析", new RecommendTableActivity().refreshData(1, 20, new HashMap<>(), null).getData().get(0).getItemSubTitle());
    }
}
