/*
 * Adapts one RecordActivity to the audio helper's progress, success and error callbacks and to the
 * navigation bar's item selection. Each call is forwarded unchanged to the matching activity
 * method, so threading and UI work are left to the activity.
 */
package com.lanreto.ralvovel.view;

import android.view.MenuItem;

import com.lanreto.ralvovel.api.resp.AudioRallyResult;
import com.lanreto.ralvovel.utils.AudioProcessingHelper;

public final class RecordActivityCallback
implements AudioProcessingHelper.ProgressCallback, AudioProcessingHelper.SuccessCallback, AudioProcessingHelper.ErrorCallback, com.google.android.material.navigation.NavigationBarView.OnItemSelectedListener {
   public final RecordActivity activity;

   public RecordActivityCallback(RecordActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onError(String message) {
      this.activity.onVideoFailedUi(message);
   }

   @Override
   public boolean onNavigationItemSelected(MenuItem item) {
      // The activity's boolean is passed back as is, and the navigation bar uses it to decide
      // whether the tapped item is shown as selected.
      return this.activity.onNavigationItemSelected(item);
   }

   @Override
   public void onProgressUpdate(int progress, String message, String detail) {
      this.activity.onVideoProgressUi(progress, message, detail);
   }

   @Override
   public void onSuccess(String text, AudioRallyResult result) {
      this.activity.onVideoRallyResult(text, result);
   }
}
