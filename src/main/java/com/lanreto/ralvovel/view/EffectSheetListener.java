/*
 * Reacts to the effect bottom sheet. Picking an effect switches the activity into effect mode,
 * records the chosen tag, marks events and shows a panel labelled by that tag. Closing the sheet
 * resumes playback if the player is idle. The panel's three views each cancel the effect through
 * the activity.
 */
package com.lanreto.ralvovel.view;

import android.view.View;
import android.widget.TextView;

import com.lanreto.ralvovel.R;

 class EffectSheetListener implements EffectOptionBottomSheet.OnEffectClickListener {
     final VideoPlayActivity videoPlayActivity;
     @Override
     public void onDissmiss() {
         // Playback is resumed only when a player exists and is not already playing.
         if (videoPlayActivity.getPlayer() != null && !videoPlayActivity.getPlayer().isPlaying()) {
             videoPlayActivity.dispatchPlayOrPause();
         }
     }

     @Override
     public void onEffectClicked(String tag) {
         videoPlayActivity.enableEffectMode();
         videoPlayActivity.setEffectEventType(tag);
         videoPlayActivity.dispatchSetEventMark();
         // The label comes from the type read back after setting it. "FAR" or "NEAR", in any
         // letter case, pick their own labels; any other value, including null, picks the
         // all-shots label.
         String label = "FAR".equalsIgnoreCase(videoPlayActivity.getEffectEventType()) ? "远击球慢放"
                 : "NEAR".equalsIgnoreCase(videoPlayActivity.getEffectEventType()) ? "近击球慢放"
                 : "所有击球慢放";
         ((TextView) videoPlayActivity.findViewById(R.id.clean_slow_text)).setText(label);
         videoPlayActivity.findViewById(R.id.clean_slow).setVisibility(View.VISIBLE);
         // Each effect click installs fresh listeners, which replace those set by an earlier
         // click.
         videoPlayActivity.findViewById(R.id.clean_slow).setOnClickListener(new VideoPlayPanelClickListener(this, 0));
         videoPlayActivity.findViewById(R.id.clean_slow_text).setOnClickListener(new VideoPlayPanelClickListener(this, 1));
         videoPlayActivity.findViewById(R.id.clean_slow_button).setOnClickListener(new VideoPlayPanelClickListener(this, 2));
     }

     public EffectSheetListener(VideoPlayActivity ref) {
         this.videoPlayActivity = ref;
     }

     private class VideoPlayPanelClickListener implements View.OnClickListener {
         private final EffectSheetListener parent;
         private final int op;
         VideoPlayPanelClickListener(EffectSheetListener e, int idx) {
             this.parent = e;
             this.op = idx;
         }

         @Override
         public void onClick(View w) {
             // op 0, 1 and 2 stand for the panel, its text and its button; any other value throws
             // AssertionError.
             switch (op) {
                 case 0: {
                     this.parent.onCleanSlowClick(w);
                     return;
                 }
                 case 1: {
                     this.parent.onCleanSlowTextClick(w);
                     return;
                 }
                 case 2: {
                     this.parent.onCleanSlowButtonClick(w);
                     return;
                 }
             }
             throw new AssertionError();
         }
     }

     private void onCleanSlowButtonClick(View view) {
         videoPlayActivity.dispatchCancelEffect();
     }

     private void onCleanSlowTextClick(View view) {
         videoPlayActivity.dispatchCancelEffect();
     }

     private void onCleanSlowClick(View view) {
         videoPlayActivity.dispatchCancelEffect();
     }
 }
