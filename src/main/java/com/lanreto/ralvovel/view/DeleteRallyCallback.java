/*
 * Handles the server reply to a rally-deletion request for VideoPlayActivity. On success it
 * removes the current rally from both the round-selection sheet and the loaded video data,
 * rebuilds the segment array from the remaining rallies and replays from a valid index. When no
 * rallies remain it falls back to one whole-video segment and hides the editing controls. A
 * network failure only shows a toast.
 */
package com.lanreto.ralvovel.view;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.TennisApp;
import com.lanreto.ralvovel.api.resp.BaseResult;
import com.lanreto.ralvovel.api.resp.GameRallyResp;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

 class DeleteRallyCallback implements Callback<BaseResult<Boolean>> {
     public DeleteRallyCallback(VideoPlayActivity ctx) {
         this.videoPlayActivity = ctx;
     }

     final VideoPlayActivity videoPlayActivity;

     @Override
     public void onResponse(Call<BaseResult<Boolean>> call, Response<BaseResult<Boolean>> resp) {
         // A non-2xx HTTP reply returns silently, with no toast and no change to the view.
         if (!resp.isSuccessful()) return;
         BaseResult<Boolean> result = resp.body();
         if (result != null && result.ifSuccess()) {
             TennisApp.refreshDetail = true;
             // Both removals use the same current index, which nothing changes between them, so
             // the sheet and the rally list drop the same entry.
             videoPlayActivity.roundSelectionBottomSheet.deleteRally(videoPlayActivity.getCurrentSegmentIndex());
             videoPlayActivity.getVideoResp().getGameRallies().remove(videoPlayActivity.getCurrentSegmentIndex());
             Toast.makeText(videoPlayActivity, "删除成功", Toast.LENGTH_SHORT).show();
             if (videoPlayActivity.getVideoResp().getGameRallies() != null && !videoPlayActivity.getVideoResp().getGameRallies().isEmpty()) {
                 videoPlayActivity.setSegments(videoPlayActivity.getVideoResp().getGameRallies().stream().map(DeleteRallyCallback::toRallyRange).toArray(DeleteRallyCallback::newRallyRangeArray));
                 // Deleting the last rally in the list leaves the index one past the end. For
                 // example, with three rallies and index 2 deleted, two rallies remain and index 2
                 // is reset.
                 if (videoPlayActivity.getCurrentSegmentIndex() >= videoPlayActivity.getVideoResp().getGameRallies().size()) {
                     videoPlayActivity.resetSegmentIndex();
                 }
                 videoPlayActivity.getTvRoundInfo().setText(String.valueOf(videoPlayActivity.getCurrentSegmentIndex() + 1));
                 videoPlayActivity.getTvRoundTotal().setText(String.valueOf(videoPlayActivity.getVideoResp().getGameRallies().size()));
                 videoPlayActivity.dispatchPlaySegment(videoPlayActivity.getCurrentSegmentIndex());
             } else {
                 // With no rallies left, the whole video from 0 to videoDuration becomes the only
                 // segment. This matches the layout VideoInfoCallback sets up for a video without
                 // rallies.
                 videoPlayActivity.setSegments(new long[][]{{0, videoPlayActivity.videoDuration}});
                 videoPlayActivity.getTvRoundInfo().setText("0");
                 videoPlayActivity.getTvRoundTotal().setText("0");
                 ((TextView) videoPlayActivity.findViewById(R.id.flip_notes)).setText("未识别到任何回合，当前播放原视频");
                 videoPlayActivity.getBtnSave().setVisibility(View.GONE);
                 videoPlayActivity.getBtnShare().setVisibility(View.VISIBLE);
                 videoPlayActivity.getBtnClip().setVisibility(View.GONE);
                 videoPlayActivity.getBottomControlContainer().setVisibility(View.GONE);
                 videoPlayActivity.getEditorContainer().setVisibility(View.GONE);
                 videoPlayActivity.resetSegmentIndex();
                 videoPlayActivity.dispatchPlaySegment(videoPlayActivity.getCurrentSegmentIndex());
             }
         }
     }

     @Override
     public void onFailure(Call<BaseResult<Boolean>> call, Throwable t) {
         Toast.makeText(videoPlayActivity, "网络错误:" + t.getMessage(), Toast.LENGTH_SHORT).show();
     }

     private static long[][] newRallyRangeArray(int size) {
         return new long[size][];
     }

     /**
      * Turns one rally into the {startMs, endMs} pair that a segment row holds, in the list's
      * order.
      */
     private static long[] toRallyRange(GameRallyResp r) {
         return new long[]{r.getStartMs(), r.getEndMs()};
     }
 }
