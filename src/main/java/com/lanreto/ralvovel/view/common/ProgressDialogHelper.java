/*
 * Drives a single progress dialog: it shows a title and message, updates a progress bar and detail
 * line, and then turns into an error state or closes on success. Public methods can be called from
 * any thread because they only post work through runOnUiThread, and only while the activity is
 * neither finishing nor destroyed. The posted *OnUi methods then act on the view fields that
 * showProgress fills. Updates, error and success all check that the dialog is showing, so
 * showProgress must run first or those calls do nothing.
 */
package com.lanreto.ralvovel.view.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.utils.Logger;
import com.lanreto.ralvovel.view.ResultRunnable;
import com.lanreto.ralvovel.view.ActivityTaskRunnable;
import com.lanreto.ralvovel.view.table.FilterCardClickListener;

import java.util.function.Consumer;

public class ProgressDialogHelper {
   /**
    * Off unless set in the constructor. When true, the hide button is shown, and tapping it
    * dismisses the dialog and notifies onHidden.
    */
   private boolean canHidden = false;
   private Button btnClose;
   private Button btnHidden;
   /**
    * Stays null until the first posted showProgress runs. Each later showProgress builds a fresh
    * dialog and overwrites this field along with the view fields.
    */
   private AlertDialog dialog;
   private final Activity activity;
   private ProgressBar progressBar;
   /**
    * Called with true when the user taps the hide button. It may be null.
    */
   private Consumer<Boolean> onHidden;
   private TextView tvMessage;
   /**
    * Secondary detail line. It is cleared on both the error path and the success path.
    */
   private TextView tvMessage2;
   private TextView tvTitle;

   public ProgressDialogHelper(Activity activity) {
      this.activity = activity;
   }

   public ProgressDialogHelper(Activity activity, boolean canHidden, Consumer<Boolean> onHidden) {
      this.activity = activity;
      this.canHidden = canHidden;
      this.onHidden = onHidden;
   }

   // Entry points used by the UI-thread runnables and click listeners.
   public static void runDismiss(ProgressDialogHelper helper, Activity activity) {
      helper.dismissOnUi(activity);
   }

   public static void runProgressClick(ProgressDialogHelper helper, Runnable runnable, View view) {
      helper.progressClickOnUi(runnable, view);
   }

   public static void runShowError(ProgressDialogHelper helper, String message) {
      helper.showErrorOnUi(message);
   }

   public static void runUpdateProgress(ProgressDialogHelper helper, int progress, String message, String detail) {
      helper.updateProgressOnUi(progress, message, detail);
   }

   public static void runShowSuccess(ProgressDialogHelper helper, String message, Consumer consumer) {
      helper.showSuccessOnUi(message, consumer);
   }

   public static void runErrorClose(ProgressDialogHelper helper, View view) {
      helper.errorCloseOnUi(view);
   }

   public static void runShowProgress(ProgressDialogHelper helper, String title, String message, Runnable onCancel, Activity activity) {
      helper.showProgressOnUi(title, message, onCancel, activity);
   }

   public static void runHiddenClick(ProgressDialogHelper helper, View view) {
      helper.hiddenClickOnUi(view);
   }

   private void dismissOnUi(Activity activity) {
      try {
         // Returns quietly if the activity has gone or no dialog is showing, so repeated or late
         // dismiss requests do nothing.
         if (activity.isFinishing() || activity.isDestroyed() || this.dialog == null || !this.dialog.isShowing()) {
            return;
         }

         // Dismissing while the window's decor view is detached can throw, so this checks first
         // and skips instead.
         View decorView = activity.getWindow().getDecorView();
         if (decorView == null || !decorView.isAttachedToWindow()) {
            Logger.w("ProgressDialogHelper", "Window not attached, skip dismiss");
            return;
         }

         this.dialog.dismiss();
      } catch (Exception e) {
         this.handleDismissException(e);
      }

   }

   private void errorCloseOnUi(View view) {
      // Calls the public dismiss(), which posts another runnable instead of dismissing here.
      this.dismiss();
   }

   private void handleDismissException(Exception e) {
      if (e instanceof IllegalArgumentException) {
         String message = e.getMessage();
         // Only the window-detached IllegalArgumentException messages are logged as ignored. Every
         // other exception is logged as a failure. Neither case rethrows.
         if (message != null && (message.contains("not attached to window manager") || message.contains("View not attached"))) {
            Logger.w("ProgressDialogHelper", "Window detached during dismiss, ignored");
            return;
         }
      }

      Logger.w("ProgressDialogHelper", "Dialog dismiss failed: " + e.getMessage());
   }

   private void hiddenClickOnUi(View view) {
      // The dismiss is only queued, so onHidden runs while the dialog may still be on screen.
      this.dismiss();
      Consumer onHidden = this.onHidden;
      if (onHidden != null) {
         onHidden.accept(true);
      }
   }

   private void progressClickOnUi(Runnable runnable, View view) {
      // The runnable runs before the dismiss is queued, so if it throws, the dialog stays open.
      runnable.run();
      this.dismiss();
   }

   private void showErrorOnUi(String message) {
      if (this.dialog != null && this.dialog.isShowing()) {
         // The error state keeps the dialog open and waits for the user to close it.
         this.tvTitle.setText("处理失败：请截屏联系客服");
         this.tvMessage.setText(message);
         this.tvMessage2.setText("");
         this.tvMessage.setTextColor(-65536);
         this.btnClose.setVisibility(View.VISIBLE);
         // Replaces any cancel listener, so after an error the close button only dismisses.
         this.btnClose.setOnClickListener(v -> runErrorClose(this, v));
      }

   }

   private void showProgressOnUi(String title, String message, Runnable onCancel, Activity activity) {
      // Inflates with the helper's own activity, while the finishing check below uses the passed
      // one. The public path passes the same activity.
      View view = LayoutInflater.from(this.activity).inflate(R.layout.dialog_progress, null);
      this.tvTitle = (TextView)view.findViewById(R.id.tv_process_title);
      this.tvMessage = (TextView)view.findViewById(R.id.tv_process_message);
      this.tvMessage2 = (TextView)view.findViewById(R.id.tv_process_message2);
      this.progressBar = (ProgressBar)view.findViewById(R.id.tv_progress_bar);
      this.btnClose = (Button)view.findViewById(R.id.btn_process_close);
      this.btnHidden = (Button)view.findViewById(R.id.btn_process_hidden);
      this.tvTitle.setText(title);
      this.tvMessage.setText(message);
      this.progressBar.setVisibility(View.VISIBLE);
      if (onCancel != null) {
         this.btnClose.setVisibility(View.VISIBLE);
         this.btnClose.setText("取消");
         this.btnClose.setOnClickListener(new FilterCardClickListener(2, this, onCancel));
      } else {
         this.btnClose.setVisibility(View.GONE);
      }

      byte hiddenVisibility;
      // 0 is View.VISIBLE and 8 is View.GONE.
      if (this.canHidden) {
         hiddenVisibility = 0;
      } else {
         hiddenVisibility = 8;
      }

      this.btnHidden.setVisibility(hiddenVisibility);
      this.btnHidden.setOnClickListener(v -> runHiddenClick(this, v));
      // Not cancelable, so back presses and outside taps leave it open. Only the buttons or
      // dismiss() close it.
      this.dialog = (new AlertDialog.Builder(this.activity)).setView(view).setCancelable(false).create();
      // The dialog is created even when it is not shown. It then never reports isShowing, so later
      // updates, errors and success calls are dropped.
      if (!activity.isFinishing() && !activity.isDestroyed()) {
         this.dialog.show();
      }

   }

   private void showSuccessOnUi(String message, Consumer consumer) {
      if (this.dialog != null && this.dialog.isShowing()) {
         // The bar is filled to 100 just before the dismiss is queued. The consumer then always
         // receives an empty string right away, possibly before the dialog has closed.
         this.progressBar.setProgress(100);
         this.tvMessage.setText(message);
         this.tvMessage2.setText("");
         this.dismiss();
         consumer.accept("");
      }

   }

   private void updateProgressOnUi(int progress, String message, String detail) {
      if (this.dialog != null && this.dialog.isShowing()) {
         this.progressBar.setProgress(progress);
         this.tvMessage.setText(message);
         // A null detail keeps the previous detail text, while an empty string clears it.
         if (detail != null) {
            this.tvMessage2.setText(detail);
         }
      }

   }

   public void dismiss() {
      // Calls made after the activity has finished or been destroyed are dropped without any log.
      if (this.activity != null && !this.activity.isFinishing() && !this.activity.isDestroyed()) {
         Activity activity = this.activity;
         activity.runOnUiThread(() -> runDismiss(this, activity));
      }

   }

   public boolean isShowing() {
      // Reads the dialog directly instead of posting, so a show that is still queued is not yet
      // reflected here.
      return this.dialog != null && this.dialog.isShowing();
   }

   public void showError(String message) {
      if (this.activity != null && !this.activity.isFinishing() && !this.activity.isDestroyed()) {
         this.activity.runOnUiThread(() -> runShowError(this, message));
      }

   }

   public void showProgress(String title, String message) {
      this.showProgress(title, message, (Runnable)null);
   }

   public void showProgress(String title, String message, Runnable onCancel) {
      if (this.activity != null && !this.activity.isFinishing() && !this.activity.isDestroyed()) {
         Activity activity = this.activity;
         activity.runOnUiThread(new ResultRunnable(this, title, message, onCancel, activity, 1));
      }

   }

   public void showSuccess(String message, Consumer<String> consumer) {
      if (this.activity != null && !this.activity.isFinishing() && !this.activity.isDestroyed()) {
         this.activity.runOnUiThread(() -> runShowSuccess(this, message, consumer));
      }

   }

   public void updateProgress(int progress, String message, String detail) {
      if (this.activity != null && !this.activity.isFinishing() && !this.activity.isDestroyed()) {
         this.activity.runOnUiThread(new ActivityTaskRunnable(this, progress, message, detail, 3));
      }

   }
}
