/*
 * Handles the server's answer to a pre-upload request for the video shown in the activity. On an
 * accepted response it configures the activity's shared uploader with a listener that holds that
 * response, and marks the activity as uploading. It then queues the video file with a title and a
 * file name built from the video id and the request's extension, and starts the upload; the
 * listener carries the rest of the flow. A rejection or network failure clears isUploading and
 * refreshes the action state.
 */
package com.lanreto.ralvovel.view;

import android.widget.Toast;

import com.alibaba.sdk.android.vod.upload.VODUploadClientImpl;
import com.alibaba.sdk.android.vod.upload.model.VodInfo;
import com.lanreto.ralvovel.api.req.PreUploadReq;
import com.lanreto.ralvovel.api.resp.BaseResult;
import com.lanreto.ralvovel.api.resp.PreUploadResp;
import com.lanreto.ralvovel.utils.Logger;


import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class VideoDetailActivity$5 implements Callback<BaseResult<PreUploadResp>> {
   final VideoDetailActivity activity;
   final PreUploadReq req;

   public VideoDetailActivity$5(VideoDetailActivity activity, PreUploadReq req) {
      this.activity = activity;
      this.req = req;
   }

   @Override
   public void onResponse(Call<BaseResult<PreUploadResp>> call, Response<BaseResult<PreUploadResp>> response) {
      if(response.isSuccessful() && response.body() != null && ((BaseResult)response.body()).ifSuccess()) {
         VideoDetailActivity$5$1 listener = new VideoDetailActivity$5$1(this, response);
         VODUploadClientImpl uploadClient = this.activity.uploader;
         // 5242880 = 5 × 1024 × 1024, so parts are 5 MB.
         uploadClient.setPartSize(5242880L);
         uploadClient.init(listener);
         uploadClient.setRecordUploadProgressEnabled(true);
         // Set before the file is queued; the listener clears it on failure or completion, and the
         // else branch and onFailure clear it here.
         this.activity.isUploading.set(true);

         VodInfo vodInfo = new VodInfo();
         vodInfo.setTitle(VideoDetailActivity.getVideo(this.activity).getVideoName());
         // e.g. id 42 with extension mp4 gives 42.mp4.
         vodInfo.setFileName(VideoDetailActivity.getVideo(this.activity).getVideoId() + "." + this.req.getExt());
         // queue the local file for upload; each accepted response appends one more entry
         uploadClient.addFile(VideoDetailActivity.getVideo(this.activity).getVideoPath(), vodInfo);
         // start the upload unless it is already running
         uploadClient.start();
      } else {
         Logger.e("VIDEO_UPLOAD", "获取备份凭证失败：" + response.code() + response.message());
         // Retrofit leaves body null on non-2xx responses, hence the null check before logging the
         // server message.
         if(response.body() != null) {
            Logger.e("VIDEO_UPLOAD", "获取备份凭证失败：" + ((BaseResult)response.body()).getMsg());
         }

         // 0 is Toast.LENGTH_SHORT.
         Toast.makeText(this.activity, "获取备份凭证失败", 0).show();
         this.activity.isUploading.set(false);
         VideoDetailActivity.refreshActionState(this.activity);
      }
   }

   @Override
   public void onFailure(Call<BaseResult<PreUploadResp>> call, Throwable t) {
      Toast.makeText(this.activity, "网络错误:" + t.getMessage(), 0).show();
      this.activity.isUploading.set(false);
      VideoDetailActivity.refreshActionState(this.activity);
   }
}
