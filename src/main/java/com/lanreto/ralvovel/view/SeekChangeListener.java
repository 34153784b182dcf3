/*
 * Maps seek bar moves on a 0–1000 scale onto the current segment of the activity's clipped player.
 * It highlights the marker whose ±150 ms window covers the position and snaps user drags onto that
 * marker. State is read and written through the activity's static accessors and its lastImageView
 * field, so segments and marker views must already exist. A touch start pauses playback, and a
 * touch end seeks to the released position.
 */
package com.lanreto.ralvovel.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.lanreto.ralvovel.R;

class SeekChangeListener implements SeekBar.OnSeekBarChangeListener {
    final com.lanreto.ralvovel.view.VideoSlowMarkerActivity activity;

    public SeekChangeListener(com.lanreto.ralvovel.view.VideoSlowMarkerActivity activity) {
        this.activity = activity;
    }

    /**
     * Runs when delete is tapped on a highlighted marker. The server delete is asynchronous, but
     * the buttons switch back to add mode at once.
     */
    private void handleDeleteClick(com.lanreto.ralvovel.view.VideoSlowMarkerActivity.Marker marker, View it) {
        VideoSlowMarkerActivity.removeMarkerAt(this.activity, VideoSlowMarkerActivity.Marker.timeOf(marker));
        this.activity.findViewById(R.id.btn_delete_marker).setVisibility(View.GONE);
        this.activity.findViewById(R.id.btn_add_far_marker).setVisibility(View.VISIBLE);
        this.activity.findViewById(R.id.btn_add_near_marker).setVisibility(View.VISIBLE);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
        // Example: with segment [60000, 90000] and progress 500, time is 15000 inside the clip and
        // newTime is 75000 in the full video.
        int progress = Math.max(0, Math.min(value, 1000));
        long[] slice = VideoSlowMarkerActivity.getSegments(this.activity)[VideoSlowMarkerActivity.getCurrentSegmentIndex(this.activity)];
        long sliceDuration = slice[1] - slice[0];
        long time = Math.max(0L, Math.min((long) ((progress * sliceDuration) / 1000.0d), sliceDuration));
        long newTime = VideoSlowMarkerActivity.getSegments(this.activity)[VideoSlowMarkerActivity.getCurrentSegmentIndex(this.activity)][0] + time;
        VideoSlowMarkerActivity.Marker marker = VideoSlowMarkerActivity.findMarkerNear(this.activity, newTime);
        if (marker != null) {
            ImageView imageView = VideoSlowMarkerActivity.getMarkerViewsMap(this.activity).get(marker.getTimeMs().intValue());
            if (imageView != null) {
                if (this.activity.lastImageView != null) {
                    // Each Marker the activity builds uses ic_play_ball_2, so this returns the
                    // previous highlight to its normal icon.
                    this.activity.lastImageView.setImageResource(marker.getIconResId());
                }
                this.activity.lastImageView = imageView;
                this.activity.lastImageView.setImageResource(R.drawable.ic_play_ball_active);
                // The listener is replaced on every hit, so delete always targets the marker
                // highlighted last.
                this.activity.findViewById(R.id.btn_delete_marker).setOnClickListener(it -> handleDeleteClick(marker, it));
                this.activity.findViewById(R.id.btn_delete_marker).setVisibility(View.VISIBLE);
                this.activity.findViewById(R.id.btn_add_far_marker).setVisibility(View.GONE);
                this.activity.findViewById(R.id.btn_add_near_marker).setVisibility(View.GONE);
            }
        } else {
            if (this.activity.lastImageView != null) {
                this.activity.lastImageView.setImageResource(R.drawable.ic_play_ball_2);
                this.activity.lastImageView = null;
            }
            this.activity.findViewById(R.id.btn_delete_marker).setVisibility(View.GONE);
            this.activity.findViewById(R.id.btn_add_far_marker).setVisibility(View.VISIBLE);
            this.activity.findViewById(R.id.btn_add_near_marker).setVisibility(View.VISIBLE);
        }
        // Only user drags seek or snap. Progress set by tick or by the snap below arrives with
        // fromUser false and only updates the highlight and buttons.
        if (fromUser) {
            if (marker == null) {
                // The player holds only the clipped segment, so seekTo takes a time relative to
                // the segment start.
                VideoSlowMarkerActivity.getPlayer(this.activity).seekTo(time);
                return;
            }
            if (marker.getTimeMs().intValue() != newTime) {
                // snap the seek bar onto the nearby marker
                int progressTime = (int) ((marker.getTimeMs().intValue() - VideoSlowMarkerActivity.getSegments(this.activity)[VideoSlowMarkerActivity.getCurrentSegmentIndex(this.activity)][0]) * 1.0d / sliceDuration * 1000.0d);
                seekBar.setProgress(progressTime);
                VideoSlowMarkerActivity.vibrateFor(this.activity, progressTime);
            }
            VideoSlowMarkerActivity.getPlayer(this.activity).seekTo(marker.getTimeMs().intValue() - VideoSlowMarkerActivity.getSegments(this.activity)[VideoSlowMarkerActivity.getCurrentSegmentIndex(this.activity)][0]);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Pausing keeps tick from moving the thumb during a drag, because tick only updates while
        // playing.
        VideoSlowMarkerActivity.getPlayer(this.activity).pause();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // After a snap, progress 503 maps back to 15090 ms, so playback lands just before the
        // marker.
        int cappedProgress = Math.max(0, Math.min(seekBar.getProgress(), 1000));
        long[] slice = VideoSlowMarkerActivity.getSegments(this.activity)[VideoSlowMarkerActivity.getCurrentSegmentIndex(this.activity)];
        long sliceDuration = slice[1] - slice[0];
        long time = (long) ((cappedProgress * sliceDuration) / 1000.0d);
        VideoSlowMarkerActivity.getPlayer(this.activity).seekTo(time);
    }
}
