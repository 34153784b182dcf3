/*
 * Turns a video's rallies into millisecond clip ranges. Each rally is padded by 3 s on both sides
 * and snapped to whole seconds. The ranges are then sorted by start, and overlapping or touching
 * ranges are fused in one pass. With no rallies, or with removeRally set, a single range covering
 * the whole video is returned instead.
 */
package com.lanreto.ralvovel.utils;

import com.lanreto.ralvovel.api.resp.GameRallyResp;
import com.lanreto.ralvovel.api.resp.VideoResp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RallyExpansionAndMergeUtil {


    /**
     * 处理回合的扩展和合并逻辑
     * @param videoRsp 视频信息
     * @param removeRally 为true时不拆分回合，返回整段视频
     * @return 合并后的时间区间（毫秒）
     */
    public static List<int[]> processRalliesWithExpansionAndMerge(VideoResp videoRsp,boolean removeRally) {
        // Duration is read as seconds and scaled to milliseconds with truncation, e.g. 12.5
        // becomes 12500.
        int period_lens = (int) (Float.valueOf(videoRsp.getVideoDuration()) * 1000);  //毫秒
        //无回合数据或不拆分回合时，返回整段视频
        if (videoRsp.getGameRallies() == null || videoRsp.getGameRallies().isEmpty() || removeRally) {
            List<int[]> rawStrokeRallies = new ArrayList<>();
            rawStrokeRallies.add(new int[]{0, period_lens});
            return rawStrokeRallies;
        }


            // 阶段1: 初始扩展
            List<int[]> expandedRallies = new ArrayList<>();
            for (GameRallyResp rally : videoRsp.getGameRallies()) {
                // Start moves 3 s earlier, is clamped at 0 and is rounded up to a whole second:
                // startMs 4500 gives 1500 and then 2000, while startMs 2000 gives 0.
                int lastShotTime = (int) Math.ceil(Math.max(0,rally.getStartMs() - 3000) / 1000.0)*1000;
                // End moves 3 s later and is rounded down to a whole second: endMs 9700 gives
                // 12700 and then 12000.
                int nextBallDropTime = (int) Math.floor((rally.getEndMs() + 3000) / 1000.0)*1000;
                expandedRallies.add(new int[] {lastShotTime, nextBallDropTime});
            }

            // 阶段2: 按开始时间排序
            Collections.sort(expandedRallies, (first, second) -> Integer.compare(first[0], second[0]));


            // 阶段4: 合并重叠区域
            List<int[]> mergedRallies = new ArrayList<>();
            if (!expandedRallies.isEmpty()) {
                int[] current = expandedRallies.get(0);
                mergedRallies.add(current);

                for (int i = 1; i < expandedRallies.size(); i++) {
                    int[] next = expandedRallies.get(i);
                    int currentEnd = current[1];

                    // Touching ranges merge too: [2000,12000] and [12000,15000] become
                    // [2000,15000]. current is the same array already held in mergedRallies, so
                    // setting its end updates the result in place.
                    if (currentEnd >= next[0]) {
                        // 有重叠，合并
                        current[1] = Math.max(currentEnd, next[1]);
                    } else {
                        // 无重叠，添加新区间
                        mergedRallies.add(next);
                        current = next;
                    }
                }
            }

            return mergedRallies;

    }

}
