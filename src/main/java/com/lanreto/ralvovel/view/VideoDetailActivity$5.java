package com.lanreto.ralvovel.view;

import android.widget.Toast;

import com.alibaba.sdk.android.oss.common.OSSLog;
import com.lanreto.ralvovel.api.req.PreUploadReq;
import com.lanreto.ralvovel.api.resp.BaseResult;
import com.lanreto.ralvovel.api.resp.PreUploadResp;
import com.lanreto.ralvovel.utils.Logger;

import java.util.ArrayList;

import logging.LoggerRegistry;
import logging.UploadLogger;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import app.session.AppHelper;
import tasks.LogTask;
import uploadmodel.UploadConfig;
import uploadmodel.UploadEvent;
import uploadstate.UploadStates;
import vodmodel.VodInfo;
import vodupload.VodUploadClient;
import vodupload.VodUploader;

/**
 * Handles the pre-upload credential response. On success it configures the shared upload client,
 * queues the local video and starts the upload. On any failure it clears isUploading and refreshes
 * the action buttons.
 */
class VideoDetailActivity$5 implements Callback<BaseResult<PreUploadResp>> {
   final VideoDetailActivity activity;
   final PreUploadReq req;

   public VideoDetailActivity$5(VideoDetailActivity activity, PreUploadReq req) {
      this.activity = activity;
      this.req = req;
   }

   @Override
   public void onResponse(Call<BaseResult<PreUploadResp>> call, Response<BaseResult<PreUploadResp>> response) {
      // All three checks must pass, because the listener later reads auth and address from this
      // body.
      if(response.isSuccessful() && response.body() != null && ((BaseResult)response.body()).ifSuccess()) {
         VideoDetailActivity$5$1 listener = new VideoDetailActivity$5$1(this, response);
         VodUploadClient uploadClient = (VodUploadClient)this.activity.uploader;
         UploadConfig config = uploadClient.config;
         if(config != null) {
            // 5242880 = 5 × 1024 × 1024, so parts are 5 MB. This is skipped when the client has no
            // config.
            config.partSize = 5242880L;
         }

         uploadClient.templateGroupId = "YOUR_TEMPLATE_GROUP_ID";
         uploadClient.appHelper = new AppHelper(13);
         uploadClient.callback = listener;
         uploadClient.status = 1;
         uploadClient.recordProgress = true;
         this.activity.isUploading.set(false);

         VodInfo vodInfo = new VodInfo(0);
         vodInfo.title = VideoDetailActivity.getVideo(this.activity).getVideoName();
         // The file name is the video id plus the request's extension: id "42" with ext "mp4"
         // gives "42.mp4".
         vodInfo.fileName = VideoDetailActivity.getVideo(this.activity).getVideoId() + "." + this.req.getExt();
         VodUploader uploader = this.activity.uploader;
         String videoPath = VideoDetailActivity.getVideo(this.activity).getVideoPath();

         // queue the local file for upload
         VodUploadClient queueClient = (VodUploadClient)uploader;
         UploadEvent fileInfo = new UploadEvent();
         new ArrayList<>();
         fileInfo.filePath = videoPath;
         fileInfo.vodInfo = vodInfo;
         fileInfo.status = 1;
         // Each accepted response appends one more entry to fileList.
         queueClient.fileList.add(fileInfo);

         // start the upload unless it is already running
         VodUploadClient startClient = (VodUploadClient)this.activity.uploader;
         // Holding the client's lock makes the status check and change atomic with other code that
         // locks the same client. Statuses 2 and 5 refuse the start, which is only logged.
         synchronized(startClient) {
            OSSLog.logDebug("[VODUploadClientImpl] - start called status: ".concat(UploadStates.nameOf(startClient.status)));
            int status = startClient.status;
            if(2 != status && 5 != status) {
               // Status is set to 2 before uploadNext, so a second start attempt in between is
               // refused.
               startClient.status = 2;
               UploadLogger logger = LoggerRegistry.getLogger(VodUploadClient.class.getName());
               if(logger != null) {
                  logger.dispatcher.post(new LogTask(3, startClient, logger, false));
               }
               startClient.uploadNext();
            } else {
               OSSLog.logDebug("[VODUploadClientImpl] - status: " + UploadStates.nameOf(startClient.status) + " cann't be start!");
            }
         }
      } else {
         Logger.e("VIDEO_UPLOAD", "获取备份凭证失败：" + response.code() + response.message());
         if(response.body() != null) {
            Logger.e("VIDEO_UPLOAD", "获取备份凭证失败：" + ((BaseResult)response.body()).getMsg());
         }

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
