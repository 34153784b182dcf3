/*
 * Handles the server reply that loads a video's details into VideoPlayActivity. After validating
 * the reply it stores the video data, computes the duration in milliseconds, turns the rallies
 * into the activity's segment array (or one whole-video segment when there are none) and updates
 * the round counters. It then wires the control buttons through VideoPlayControlClickListener2,
 * whose integer code routes each click to a private handler here. It also installs
 * SegmentSeekListener, which reaches the activity through this callback. The edit handlers leave
 * edit mode either by restoring the current segment's bounds or by saving the editor's selection.
 */
package com.lanreto.ralvovel.view;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.TennisApp;
import com.lanreto.ralvovel.api.resp.BaseResult;
import com.lanreto.ralvovel.api.resp.GameRallyResp;
import com.lanreto.ralvovel.api.resp.VideoResp;
import com.lanreto.ralvovel.utils.Logger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

 class VideoInfoCallback implements Callback<BaseResult<VideoResp>> {
     final VideoPlayActivity videoPlayActivity;

     public VideoInfoCallback(VideoPlayActivity ref) {
         super();
         this.videoPlayActivity = ref;
     }

     @Override
     public void onFailure(Call<BaseResult<VideoResp>> call, Throwable t) {
         Logger.w("VideoPlayActivity", "获取视频信息失败", t);
         Toast.makeText(videoPlayActivity, "获取视频信息失败", Toast.LENGTH_SHORT).show();
     }

     @Override
     public void onResponse(Call<BaseResult<VideoResp>> call, Response<BaseResult<VideoResp>> response) {
         // Three failures are checked in order: HTTP status, the result's success flag, then
         // missing data. Each shows a toast and returns before any listener or segment is set up.
         if (!response.isSuccessful()) {
             Toast.makeText(videoPlayActivity, "获取视频失败：" + response.code(), Toast.LENGTH_SHORT).show();
             return;
         }
         if (response.body() == null || !response.body().ifSuccess()) {
             // With a null body, the HTTP code is shown in place of the server message.
             String msg = response.body() != null ? response.body().getMsg() : String.valueOf(response.code());
             Toast.makeText(videoPlayActivity, "获取视频失败：" + msg, Toast.LENGTH_SHORT).show();
             return;
         }
         videoPlayActivity.setVideoResp(response.body().getData());
         // Null data inside a successful result is treated like a failure.
         if (videoPlayActivity.getVideoResp() == null) {
             Toast.makeText(videoPlayActivity, "获取视频信息失败", Toast.LENGTH_SHORT).show();
             return;
         }
         // The export menu is built here, ahead of the Share button being wired to
         // getCallExportMenu below.
         videoPlayActivity.bottomSheetExportVideoDialog = videoPlayActivity.loadExportMenu(videoPlayActivity);
         // The code passed to VideoPlayControlClickListener2 selects the handler; codes 0, 1 and 5
         // to 10 all open round selection.
         videoPlayActivity.findViewById(R.id.duration_text).setOnClickListener(new VideoPlayControlClickListener2(this, 0));
         videoPlayActivity.findViewById(R.id.navi_info).setOnClickListener(new VideoPlayControlClickListener2(this, 5));
         videoPlayActivity.findViewById(R.id.rally_text).setOnClickListener(new VideoPlayControlClickListener2(this, 6));
         videoPlayActivity.findViewById(R.id.rally_split).setOnClickListener(new VideoPlayControlClickListener2(this, 7));
         videoPlayActivity.findViewById(R.id.rally_split_ex).setOnClickListener(new VideoPlayControlClickListener2(this, 8));
         videoPlayActivity.findViewById(R.id.tv_round_total).setOnClickListener(new VideoPlayControlClickListener2(this, 9));
         videoPlayActivity.findViewById(R.id.tv_round_number).setOnClickListener(new VideoPlayControlClickListener2(this, 10));
         videoPlayActivity.findViewById(R.id.current_and_total_rally).setOnClickListener(new VideoPlayControlClickListener2(this, 1));
         // The duration arrives as seconds in a string and becomes milliseconds, e.g. "12.5" gives
         // 12500. Text that is not a number makes parseFloat throw NumberFormatException, and null
         // throws NullPointerException; either ends the method before the buttons below are wired.
         videoPlayActivity.videoDuration = (long) (Float.parseFloat(videoPlayActivity.getVideoResp().getVideoDuration()) * 1000);
         // videoDuration must be set first, because the no-rally branch builds its single segment
         // from it.
         if (videoPlayActivity.getVideoResp().getGameRallies() != null && !videoPlayActivity.getVideoResp().getGameRallies().isEmpty()) {
             // Each rally becomes one {startMs, endMs} row in list order, and the counters show
             // round 1 of the rally count.
             videoPlayActivity.setSegments(videoPlayActivity.getVideoResp().getGameRallies().stream().map(VideoInfoCallback::toRallyRange).toArray(VideoInfoCallback::newRallyRangeArray));
             videoPlayActivity.getTvRoundInfo().setText("1");
             videoPlayActivity.getTvRoundTotal().setText(String.valueOf(videoPlayActivity.getVideoResp().getGameRallies().size()));
         } else {
             // Without rallies, the whole video from 0 to videoDuration is the only segment and
             // the rounds show 0 of 0. Save, Clip, the bottom controls and the editor are hidden,
             // while Share stays visible.
             videoPlayActivity.setSegments(new long[][]{{0, videoPlayActivity.videoDuration}});
             videoPlayActivity.getTvRoundInfo().setText("0");
             videoPlayActivity.getTvRoundTotal().setText("0");
             ((TextView) videoPlayActivity.findViewById(R.id.flip_notes)).setText("未识别到任何回合，当前播放原视频");
             videoPlayActivity.getBtnSave().setVisibility(View.GONE);
             videoPlayActivity.getBtnShare().setVisibility(View.VISIBLE);
             videoPlayActivity.getBtnClip().setVisibility(View.GONE);
             videoPlayActivity.getBottomControlContainer().setVisibility(View.GONE);
             videoPlayActivity.getEditorContainer().setVisibility(View.GONE);
         }
         videoPlayActivity.getBtnBack().setOnClickListener(new VideoPlayControlClickListener2(this, 2));
         videoPlayActivity.getBtnCancelEdit().setOnClickListener(new VideoPlayControlClickListener2(this, 3));
         videoPlayActivity.getBtnSave().setOnClickListener(new VideoPlayControlClickListener2(this, 4));
         videoPlayActivity.getBtnShare().setOnClickListener(videoPlayActivity.getCallExportMenu());
         // The seek listener is installed only after segments and videoDuration exist, since every
         // progress change reads both.
         videoPlayActivity.getSeekBar().setOnSeekBarChangeListener(new SegmentSeekListener(this));
         // These two activity steps run last, once data, segments and listeners are in place.
         videoPlayActivity.dispatchCheckVideoUri();
         videoPlayActivity.dispatchInitButtons();
     }

     private static long[] toRallyRange(GameRallyResp r) {
         return new long[]{r.getStartMs(), r.getEndMs()};
     }

     private static long[][] newRallyRangeArray(int size) {
         return new long[size][];
     }

     private void onDurationTextClick(View view) {
         videoPlayActivity.dispatchOpenRoundSelection();
     }

     private void onCurrentAndTotalRallyClick(View view) {
         videoPlayActivity.dispatchOpenRoundSelection();
     }

     private void onFinishTap(View view) {
         videoPlayActivity.finish();
     }

     /**
      * Leaves edit mode without saving. It restores the viewing controls and hides the editor,
      * then sets the play range back to the stored bounds of the current segment, cast to int
      * milliseconds.
      */
     private void onCancelEditTap(View view) {
         videoPlayActivity.editing = false;
         videoPlayActivity.getBtnCancelEdit().setVisibility(View.GONE);
         videoPlayActivity.getBtnSave().setVisibility(View.GONE);
         videoPlayActivity.getBtnShare().setVisibility(View.VISIBLE);
         videoPlayActivity.getBtnBack().setVisibility(View.VISIBLE);
         videoPlayActivity.getBtnClip().setVisibility(View.VISIBLE);
         videoPlayActivity.findViewById(R.id.effect_area).setVisibility(View.VISIBLE);
         videoPlayActivity.getBottomControlContainer().setVisibility(View.VISIBLE);
         videoPlayActivity.getSeekControlView().setVisibility(View.VISIBLE);
         videoPlayActivity.getEditorContainer().setVisibility(View.GONE);
         videoPlayActivity.dispatchSetPlayRange((int) videoPlayActivity.getSegments()[videoPlayActivity.getCurrentSegmentIndex()][0], (int) videoPlayActivity.getSegments()[videoPlayActivity.getCurrentSegmentIndex()][1]);
     }

     /**
      * Leaves edit mode like cancel, but also sets TennisApp.refreshDetail. It sends the editor's
      * selected start and end instead of restoring the stored segment bounds.
      */
     private void onSaveEditTap(View view) {
         TennisApp.refreshDetail = true;
         videoPlayActivity.editing = false;
         videoPlayActivity.getBtnSave().setVisibility(View.GONE);
         videoPlayActivity.getBtnShare().setVisibility(View.VISIBLE);
         videoPlayActivity.getBtnCancelEdit().setVisibility(View.GONE);
         videoPlayActivity.getBtnBack().setVisibility(View.VISIBLE);
         videoPlayActivity.getBtnClip().setVisibility(View.VISIBLE);
         videoPlayActivity.findViewById(R.id.effect_area).setVisibility(View.VISIBLE);
         videoPlayActivity.getBottomControlContainer().setVisibility(View.VISIBLE);
         videoPlayActivity.getSeekControlView().setVisibility(View.VISIBLE);
         videoPlayActivity.getEditorContainer().setVisibility(View.GONE);
         // The selection is read after the editor is hidden; its first two entries are taken as
         // start and end.
         int[] range = videoPlayActivity.getEditorView().getSelectedRange();
         videoPlayActivity.dispatchSaveRallyChange(range[0], range[1]);
     }

     private void onNaviInfoClick(View view) {
         videoPlayActivity.dispatchOpenRoundSelection();
     }

     private void onRallyTextClick(View view) {
         videoPlayActivity.dispatchOpenRoundSelection();
     }

     private void onRallySplitClick(View view) {
         videoPlayActivity.dispatchOpenRoundSelection();
     }

     private void onRallySplitExClick(View view) {
         videoPlayActivity.dispatchOpenRoundSelection();
     }

     private void onRoundTotalClick(View view) {
         videoPlayActivity.dispatchOpenRoundSelection();
     }

     private void onRoundNumberClick(View view) {
         videoPlayActivity.dispatchOpenRoundSelection();
     }

     /**
      * Maps one integer code per view to a handler in VideoInfoCallback, so a single class serves
      * every control wired in onResponse.
      */
     private class VideoPlayControlClickListener2 implements View.OnClickListener {
         private final VideoInfoCallback callback;
         private final int action;
         VideoPlayControlClickListener2(VideoInfoCallback ctx, int id) {
             this.callback = ctx;
             this.action = id;
         }

         @Override
         public void onClick(View v) {
             // Codes 0 to 10 cover every handler; an unknown code throws AssertionError instead of
             // doing nothing.
             switch (action) {
                 case 0: {
                     this.callback.onDurationTextClick(v);
                     return;
                 }
                 case 1: {
                     this.callback.onCurrentAndTotalRallyClick(v);
                     return;
                 }
                 case 2: {
                     this.callback.onFinishTap(v);
                     return;
                 }
                 case 3: {
                     this.callback.onCancelEditTap(v);
                     return;
                 }
                 case 4: {
                     this.callback.onSaveEditTap(v);
                     return;
                 }
                 case 5: {
                     this.callback.onNaviInfoClick(v);
                     return;
                 }
                 case 6: {
                     this.callback.onRallyTextClick(v);
                     return;
                 }
                 case 7: {
                     this.callback.onRallySplitClick(v);
                     return;
                 }
                 case 8: {
                     this.callback.onRallySplitExClick(v);
                     return;
                 }
                 case 9: {
                     this.callback.onRoundTotalClick(v);
                     return;
                 }
                 case 10: {
                     this.callback.onRoundNumberClick(v);
                     return;
                 }
             }
             throw new AssertionError();
         }
     }
 }
