/*
 * Checks processRalliesWithExpansionAndMerge on a 40.5 s video with three unsorted rallies. Each
 * rally is widened by 3 s and put on whole seconds, the results are sorted, and overlapping ranges
 * are merged. With removeRally true, the whole video becomes one range.
 */
package com.lanreto.ralvovel.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanreto.ralvovel.api.resp.GameRallyResp;
import com.lanreto.ralvovel.api.resp.VideoResp;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** The ranges fine analysis decodes: rallies padded by 3 s to whole seconds, overlaps merged. */
public class RallyExpansionAndMergeUtilTest {

    private static VideoResp video() {
        VideoResp v = new VideoResp();
        v.setVideoDuration("40.5");
        v.setGameRallies(Arrays.asList(new GameRallyResp(30000, 31000), new GameRallyResp(7400, 10600),
                new GameRallyResp(14000, 15000)));
        return v;
    }

    @Test
    public void ralliesArePaddedSortedAndMerged() {
        List<int[]> ranges = RallyExpansionAndMergeUtil.processRalliesWithExpansionAndMerge(video(), false);
        assertEquals(2, ranges.size());
        // 7400–10600 widens to 4400–13600, which lands on 5000–13000. 14000–15000 becomes
        // 11000–18000, and the two overlap and merge.
        assertArrayEquals(new int[]{5000, 18000}, ranges.get(0)); // 5000-13000 and 11000-18000 overlap
        // 30000–31000 widens to 27000–34000, already on whole seconds, and stays alone even though
        // it was listed first.
        assertArrayEquals(new int[]{27000, 34000}, ranges.get(1));
    }

    @Test
    public void removeRallyGivesTheWholeVideo() {
        List<int[]> ranges = RallyExpansionAndMergeUtil.processRalliesWithExpansionAndMerge(video(), true);
        assertEquals(1, ranges.size());
        // The end is the duration string "40.5" taken as 40500 ms, without rounding.
        assertArrayEquals(new int[]{0, 40500}, ranges.get(0));
    }
}
