/*
 * Receives upload events for one video backup and mirrors them on the owning activity. It hands
 * the credentials from the pre-upload response to the uploader and drives the progress dialog. On
 * failure or completion it updates the video's status, the app's refresh flags and isUploading.
 * When the token expires it re-sends the outer request, flagged as a renewal, and resumes the
 * uploader with the new auth.
 */
package com.lanreto.ralvovel.view;

import com.lanreto.ralvovel.TennisApp;
import com.lanreto.ralvovel.api.resp.BaseResult;
import com.lanreto.ralvovel.api.resp.PreUploadResp;
import com.lanreto.ralvovel.utils.Logger;

import java.io.IOException;

import retrofit2.Response;
import com.alibaba.sdk.android.vod.upload.VODUploadCallback;
import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;
import com.lanreto.ralvovel.view.common.ProgressDialogHelper;

class VideoDetailActivity$5$1 extends VODUploadCallback {
   final VideoDetailActivity$5 outer;
   /**
    * Accepted pre-upload response; its body supplies the upload auth and address each time a file
    * starts.
    */
   final Response response;

   public VideoDetailActivity$5$1(VideoDetailActivity$5 outer, Response response) {
      this.outer = outer;
      this.response = response;
   }

   @Override
   public void onUploadStarted(UploadFileInfo event) {
      try {
         Logger.i("VIDEO_UPLOAD", "onUploadStarted ------------- " + event.getFilePath());
         this.outer.activity.uploader.setUploadAuthAndAddress(event, ((PreUploadResp)((BaseResult)this.response.body()).getData()).getUploadAuth(), ((PreUploadResp)((BaseResult)this.response.body()).getData()).getUploadAddress());
         this.outer.activity.uploadProgressDialog.showProgress("备份视频", "即将开始备份");
      } catch (Exception e) {
         // Any failure while passing the credentials, such as missing data in the body, ends here
         // with an error dialog instead of a progress one.
         Logger.e("VIDEO_UPLOAD", "上传异常", e);
         Logger.upload(false, (Boolean result) -> ignoreUploadStartedLambda(result));
         this.outer.activity.uploadProgressDialog.showError("备份视频失败，您可截图联系管理员。");
      }

   }

   public void onUploadSucceed(UploadFileInfo event) {
      Logger.i("VIDEO_UPLOAD", "onsucceed ------------------" + event.getFilePath());
      this.outer.activity.uploadProgressDialog.showSuccess("备份视频", (String value) -> this.handleUploadSucceed(value));
   }

   @Override
   public void onUploadFailed(UploadFileInfo event, String code, String message) {
      Logger.e("VIDEO_UPLOAD", "onfailed------------------" + event.getFilePath() + ":" + code + ":" + message);
      this.outer.activity.uploadProgressDialog.showError("备份视频失败，重新点击备份按钮可断点续传。失败原因:" + message + "[" + code + "]。");
      // Records FAILED on the cached video before refreshing the status and action views so they
      // show it, then clears the isUploading flag the outer callback set.
      TennisApp.refreshDetail = true;
      VideoDetailActivity.getVideo(this.outer.activity).setVideoUploadStatus("FAILED");
      VideoDetailActivity.refreshUploadStatus(this.outer.activity);
      VideoDetailActivity.refreshActionState(this.outer.activity);
      this.outer.activity.isUploading.set(false);
   }

   @Override
   public void onUploadProgress(UploadFileInfo event, long uploadedSize, long totalSize) {
      Logger.i("VIDEO_UPLOAD", "onProgress ------------------ " + event.getFilePath() + " " + uploadedSize + " " + totalSize);
      ProgressDialogHelper dialog = this.outer.activity.uploadProgressDialog;
      // A zero total gives 0, which avoids division by zero; otherwise multiplying before dividing
      // keeps precision, e.g. 31457280 of 125829120 bytes gives 3145728000 / 125829120 = 25.
      int percent = totalSize > 0L ? (int)(uploadedSize * 100L / totalSize) : 0;
      // Sizes show as whole MB by integer division, so 5000000 bytes shows as 4MB.
      StringBuilder progressText = (new StringBuilder("已备份")).append(uploadedSize / 1024L / 1024L).append("MB / ");
      dialog.updateProgress(percent, "不要关闭应用", progressText.append(totalSize / 1024L / 1024L).append("MB").toString());
      // Only this path leads to handleUploadProgress, which sets UPLOADED; onUploadSucceed does
      // not set that status.
      if (totalSize > 0L && uploadedSize == totalSize) {
         this.outer.activity.uploadProgressDialog.showSuccess("备份视频成功", (String value) -> this.handleUploadProgress(value));
      }

   }

   public void onUploadRetry(String code, String message) {
      Logger.i("VIDEO_UPLOAD", "onUploadRetry ------------- ");
   }

   public void onUploadRetryResume() {
      Logger.i("VIDEO_UPLOAD", "onUploadRetryResume ------------- ");
   }

   @Override
   public void onUploadTokenExpired() {
      Logger.i("VIDEO_UPLOAD", "onExpired ------------- ");
      this.outer.req.setRenewal(true);

      try {
         // execute runs the renewal call synchronously on the callback's thread.
         Response renewResponse = VideoDetailActivity.getApiService().uploadVideo(this.outer.req).execute();
         // An unsuccessful or empty renewal response is dropped without logging.
         if(renewResponse.isSuccessful() && renewResponse.body() != null) {
            if(((BaseResult)renewResponse.body()).ifSuccess()) {
               // Only the new auth is passed on; the upload address is not renewed.
               this.outer.activity.uploader.resumeWithAuth(((PreUploadResp)((BaseResult)renewResponse.body()).getData()).getUploadAuth());
               Logger.i("VIDEO_UPLOAD", "更新Token成功");
            } else {
               Logger.e("VIDEO_UPLOAD", "更新Token失败" + ((BaseResult)renewResponse.body()).getMsg());
            }
         }
      } catch (IOException e) {
         Logger.e("VIDEO_UPLOAD", "更新Token失败", e);
      }

   }

   /**
    * Runs when the success dialog calls back, and clears isUploading.
    */
   void handleUploadSucceed(String value) {
      TennisApp.refreshDetail = true;
      TennisApp.refreshMemberInfo = true;
      VideoDetailActivity.refreshActionState(this.outer.activity);
      this.outer.activity.isUploading.set(false);
   }

   private static void ignoreUploadStartedLambda(Boolean result) {
   }

   void handleUploadProgress(String value) {
      TennisApp.refreshDetail = true;
      TennisApp.refreshHome = true;
      VideoDetailActivity.getVideo(this.outer.activity).setVideoUploadStatus("UPLOADED");
      VideoDetailActivity.refreshUploadStatus(this.outer.activity);
      VideoDetailActivity.refreshActionState(this.outer.activity);
      this.outer.activity.isUploading.set(false);
   }
}
