/*
 * Handles the reply to a request whose result is a list of integer arrays, sent while
 * TennisApp.isAnalysis is set. On every path the flag is cleared and the action state refreshed.
 * On server success the video is set to type 3 and the rallies are redrawn, and the success dialog
 * leads on to VideoPlayActivity for this video.
 */
package com.lanreto.ralvovel.view;

import android.content.Intent;
import android.widget.Toast;

import com.lanreto.ralvovel.TennisApp;
import com.lanreto.ralvovel.api.resp.BaseResult;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class VideoDetailActivity$8 implements Callback<BaseResult<List<Integer[]>>> {
   final VideoDetailActivity activity;

   public VideoDetailActivity$8(VideoDetailActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onResponse(Call<BaseResult<List<Integer[]>>> call, Response<BaseResult<List<Integer[]>>> response) {
      TennisApp.isAnalysis = false;
      if(response.isSuccessful()) {
         if(((BaseResult)response.body()).ifSuccess()) {
            // Type 3 is what the detail callback checks to show the reanalyze-all button.
            VideoDetailActivity.getVideo(this.activity).setType(3);
            VideoDetailActivity.refreshRallies(this.activity);
            this.activity.progressDialog.showSuccess("处理完成", (String value) -> this.openVideoPlayer(value));
         } else {
            this.activity.progressDialog.showError("备份剪辑回合数据失败：" + ((BaseResult)response.body()).getMsg());
         }
      } else {
         this.activity.progressDialog.showError("备份剪辑回合数据失败：" + response.message());
      }

      VideoDetailActivity.refreshActionState(this.activity);
   }

   @Override
   public void onFailure(Call<BaseResult<List<Integer[]>>> call, Throwable t) {
      TennisApp.isAnalysis = false;
      this.activity.progressDialog.showError("备份剪辑回合数据失败：" + t.getMessage());
      Toast.makeText(this.activity, "网络错误", 0).show();
      VideoDetailActivity.refreshActionState(this.activity);
   }

   /**
    * Runs when the success dialog calls back; passes the video id and sets refreshDetail before
    * starting the player.
    */
   private void openVideoPlayer(String value) {
      Intent intent = new Intent(this.activity, VideoPlayActivity.class);
      intent.putExtra("videoId", VideoDetailActivity.getVideo(this.activity).getVideoId());
      TennisApp.refreshDetail = true;
      this.activity.startActivity(intent);
   }
}
