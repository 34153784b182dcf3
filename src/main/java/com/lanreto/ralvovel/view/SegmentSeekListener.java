/*
 * Lets the user scrub within the current segment. Dragging pauses the player, each user-driven
 * progress change seeks, and releasing seeks to the final position and resumes playing.
 */
package com.lanreto.ralvovel.view;

import android.widget.SeekBar;

 class SegmentSeekListener implements SeekBar.OnSeekBarChangeListener {
     public SegmentSeekListener(VideoInfoCallback ref) {
         this.owner = ref;
     }

     final VideoInfoCallback owner;

     // Progress runs from 0 to 1000 across the current segment.
     @Override
     public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
         // Progress updates made by code are ignored, so only the user's dragging triggers seeks.
         if (!fromUser) {
             return;
         }
         int clamped = Math.max(0, Math.min(progress, 1000));
         // The segment end is capped at the video duration. For example, segment {2000, 7000} in a
         // 10000 ms video gives 5000, and progress 250 seeks to 250 * 5000 / 1000 = 1250, an
         // offset counted from 0, not from 2000.
         long segmentDuration = Math.min(owner.videoPlayActivity.videoDuration, owner.videoPlayActivity.getSegments()[owner.videoPlayActivity.getCurrentSegmentIndex()][1]) - owner.videoPlayActivity.getSegments()[owner.videoPlayActivity.getCurrentSegmentIndex()][0];
         long target = (long) (clamped * segmentDuration / 1000.0);
         target = Math.max(0, Math.min(target, segmentDuration));
         owner.videoPlayActivity.getPlayer().seekTo(target);
     }

     @Override
     public void onStartTrackingTouch(SeekBar seekBar) {
         // Pausing on touch keeps playback from moving the position while the user drags.
         owner.videoPlayActivity.getPlayer().pause();
     }

     @Override
     public void onStopTrackingTouch(SeekBar seekBar) {
         int clamped = Math.max(0, Math.min(seekBar.getProgress(), 1000));
         long segmentDuration = Math.min(owner.videoPlayActivity.videoDuration, owner.videoPlayActivity.getSegments()[owner.videoPlayActivity.getCurrentSegmentIndex()][1]) - owner.videoPlayActivity.getSegments()[owner.videoPlayActivity.getCurrentSegmentIndex()][0];
         long target = (long) (clamped * segmentDuration / 1000.0);
         owner.videoPlayActivity.getPlayer().seekTo(target);
         owner.videoPlayActivity.getPlayer().play();
     }
 }
