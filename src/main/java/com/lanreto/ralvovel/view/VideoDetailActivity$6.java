/*
 * Handles the video detail response. It stores the returned video on the activity, fills in the
 * info views, and then checks whether the local copy can still be opened. The member info fetch,
 * done with a callback, only enables canUpload when the VOD duration balance exceeds the video's
 * duration. For a plain file path the file's size is compared with the recorded size, and a
 * mismatch shows the interrupted-backup status. A file that cannot be opened leads to the relink
 * buttons and prompt.
 */
package com.lanreto.ralvovel.view;

import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.api.resp.BaseResult;
import com.lanreto.ralvovel.api.resp.MemberResp;
import com.lanreto.ralvovel.api.resp.VideoResp;
import com.lanreto.ralvovel.utils.Logger;
import com.lanreto.ralvovel.utils.TimeTransformUtil;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import app.session.UserCache;

class VideoDetailActivity$6 implements Callback<BaseResult<VideoResp>> {
   final VideoDetailActivity activity;
   /**
    * When true, the backup notice is shown after the info views are filled.
    */
   final boolean noticeBak;

   public VideoDetailActivity$6(VideoDetailActivity activity, boolean noticeBak) {
      this.activity = activity;
      this.noticeBak = noticeBak;
   }

   @Override
   public void onResponse(Call<BaseResult<VideoResp>> call, Response<BaseResult<VideoResp>> response) {
      if(!response.isSuccessful() || response.body() == null || !((BaseResult)response.body()).ifSuccess()) {
         Toast.makeText(this.activity, "视频加载失败", 0).show();
         return;
      }

      // The video is stored first because every later step reads it back through getVideo.
      VideoDetailActivity.setVideo(this.activity, (VideoResp)((BaseResult)response.body()).getData());
      // canUpload is only ever set true by applyPrivilegeCheck, never reset, in this callback.
      UserCache.fetchMemberInfo((MemberResp member) -> this.applyPrivilegeCheck(member));
      VideoDetailActivity.showVideoInfo(this.activity);
      VideoDetailActivity.refreshUploadStatus(this.activity);
      if(this.noticeBak) {
         VideoDetailActivity.showBackupNotice(this.activity);
      }

      // Type 3 is the value the rally-data callback stores after success; it exposes the
      // reanalyze-all button and its split.
      if(VideoDetailActivity.getVideo(this.activity).getType().intValue() == 3) {
         this.activity.btnReanalyzeAll.setVisibility(View.VISIBLE);
         this.activity.btnReanalyzeAllSplit.setVisibility(View.VISIBLE);
         this.activity.btnReanalyzeAll.setOnClickListener(view -> this.handleReanalyzeClick(view));
      }

      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
      VideoDetailActivity detailActivity = this.activity;
      this.activity.tvTime.setText(dateFormat.format(VideoDetailActivity.getVideo(detailActivity).getCreateDate()));
      // Duration arrives as a string; parsing to float and casting to int drops the fraction, e.g.
      // "95.7" becomes 95.
      this.activity.tvDuration.setText(TimeTransformUtil.formatMinute((int)Float.parseFloat(VideoDetailActivity.getVideo(this.activity).getVideoDuration())));
      int rounds;
      // A null rally list counts as zero rounds.
      if(VideoDetailActivity.getVideo(this.activity).getGameRallies() == null) {
         rounds = 0;
      } else {
         rounds = VideoDetailActivity.getVideo(this.activity).getGameRallies().size();
      }

      this.activity.tvRounds.setText(String.valueOf(rounds));
      VideoDetailActivity.setVideoFps(this.activity, VideoDetailActivity.getVideo(this.activity).getVideoFps());
      // Without a local video, only the info views above are filled.
      if(VideoDetailActivity.hasLocalVideo(this.activity)) {
         Glide.with(this.activity).load(VideoDetailActivity.getVideo(this.activity).getVideoCover()).placeholder(R.drawable.placeholder_video).thumbnail(0.1F).error(R.drawable.placeholder_video).centerCrop().into(this.activity.tvImage);
         VideoDetailActivity.refreshRallies(this.activity);
         String videoPath = VideoDetailActivity.getVideo(this.activity).getVideoPath();
         Uri uri;
         if(videoPath.startsWith("content://")) {
            uri = Uri.parse(videoPath);
         } else {
            uri = Uri.fromFile(new File(videoPath));
         }

         // opening the stream checks that the local video is still accessible
         try (InputStream stream = this.activity.getContentResolver().openInputStream(uri)) {
            // Only plain file paths get the size check; e.g. 80000000 bytes on disk against a
            // recorded 100000000 marks the file incomplete and returns before it is marked found.
            if(!videoPath.startsWith("content://") && !videoPath.startsWith("http")) {
               if(new File(videoPath).length() != VideoDetailActivity.getVideo(this.activity).getVideoSize().longValue()) {
                  VideoDetailActivity.setLocalFileComplete(this.activity, false);
                  this.activity.uploadStatus.setText("备份中断（点此继续）");
                  return;
               }
            }

            VideoDetailActivity.setLocalFileFound(this.activity, true);
            VideoDetailActivity.setLocalFileComplete(this.activity, true);
            VideoDetailActivity.onLocalVideoReady(this.activity, VideoDetailActivity.getVideo(this.activity));
         } catch (SecurityException e) {
            this.activity.btnRelation.setVisibility(View.VISIBLE);
            this.activity.btnRelationSplit.setVisibility(View.VISIBLE);
            VideoDetailActivity.setLocalFileComplete(this.activity, false);
            Logger.w("VideoDetailActivity", "本地视频 URI 权限已失效（常见于应用升级后），将引导用户重新关联: " + videoPath, e);
            VideoDetailActivity.promptRelink(this.activity);
         } catch (Exception e) {
            this.activity.btnRelation.setVisibility(View.VISIBLE);
            this.activity.btnRelationSplit.setVisibility(View.VISIBLE);
            VideoDetailActivity.setLocalFileComplete(this.activity, false);
            Logger.w("VideoDetailActivity", "打开本地视频失败: " + videoPath, e);
            VideoDetailActivity.promptRelink(this.activity);
            return;
         }
      }

   }

   @Override
   public void onFailure(Call<BaseResult<VideoResp>> call, Throwable t) {
      Toast.makeText(this.activity, "网络错误:" + t.getMessage(), 0).show();
   }

   private void applyPrivilegeCheck(MemberResp member) {
      // The balance is compared with the duration times 1000, e.g. duration "90" gives 90000, so a
      // balance of 90001 enables upload and exactly 90000 does not.
      if((double)member.getPrivilegeBalance().getVodDuration().longValue() > Double.parseDouble(VideoDetailActivity.getVideo(this.activity).getVideoDuration()) * 1000.0D) {
         this.activity.canUpload = true;
      }

   }

   private void handleReanalyzeClick(View view) {
      VideoDetailActivity.reanalyzeAll(this.activity);
   }
}
