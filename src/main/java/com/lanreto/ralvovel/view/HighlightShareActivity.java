/*
 * Shows a cover preview for a recorded clip and lets the user share the clip through either a
 * direct share helper path or the system share sheet. onCreate reads the video path and cover path
 * from the launching Intent and closes the screen early when the video path is missing. Otherwise
 * it sets up the views, the cover, the inset handling and the click listeners. Each share tap asks
 * the server for share settings, then passes the video path and the first matching platform entry,
 * or null, to the share helper on the UI thread.
 */
package com.lanreto.ralvovel.view;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.Glide;
import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.api.RetrofitClient;
import com.lanreto.ralvovel.api.ServerApi;
import com.lanreto.ralvovel.api.resp.BaseResult;
import com.lanreto.ralvovel.api.resp.ShareResp;
import com.lanreto.ralvovel.utils.DouyinShareHelper;

import java.io.File;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 精彩回合分享页面
 */
public class HighlightShareActivity extends AppCompatActivity {

    /**
     * Intent extra keys that callers use to pass the video path, the cover path and the id when
     * they start this activity.
     */
    public static final String EXTRA_FILE_PATH = "filePath";
    public static final String EXTRA_COVER_PATH = "coverPath";
    public static final String EXTRA_VIDEO_ID = "videoId";

    private ImageView videoPreview;
    private LinearLayout btnShareDouyin;
    private TextView btnCancelShare;
    private ServerApi serverApi;

    /**
     * Set once in onCreate and read later by the share click listeners, so a tap uses the path
     * from the launching Intent.
     */
    private String filePath; // 保存视频路径到成员变量

    /**
     * Changes the margin only when the view exists and its layout params carry margins, so the
     * cast below cannot fail. Reassigning the params asks for a new layout.
     */
    private static void applyTopMargin(View target, int topMargin) {
        if(target == null || !(target.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)){
            return;
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) target.getLayoutParams();
        params.topMargin = topMargin;
        target.setLayoutParams(params);
    }
    private void applyWindowInsets() {
        View root = findViewById(R.id.root_layout);

        // The listener runs whenever the root gets window insets, so the toolbar's top margin
        // follows the system bar height.
        ViewCompat.setOnApplyWindowInsetsListener(root, this::onApplyWindowInsets);
    }

    /**
     * Used as a method reference by applyWindowInsets. A 24px top system bar inset gives the
     * toolbar a 24px top margin. The insets are returned unconsumed, so child views still receive
     * them.
     */
    WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        applyTopMargin(findViewById(R.id.toolbar), systemBars.top);
        return insets;
    }
    /**
     * viaSystem picks the helper method. platformInfo may be null when the server returned no
     * matching entry or the request failed, so the helper must cope with null.
     */
    private void doShare(String videoPath, ShareResp platformInfo, boolean viaSystem) {
        if (viaSystem) {
            DouyinShareHelper.shareVideoViaSystem(this, videoPath, platformInfo);
        } else {
            DouyinShareHelper.shareVideo(this, videoPath, platformInfo);
        }
    }
    private void fetchShareInfoAndShare(String videoPath, boolean viaSystem) {
        // Share settings are fetched again on each tap and never cached.
        serverApi.getShareInfo().enqueue(
            new Callback<BaseResult<List<ShareResp>>>() {
                @Override
                public void onResponse(Call<BaseResult<List<ShareResp>>> call, Response<BaseResult<List<ShareResp>>> response) {
                    // Stays null unless all of these hold: the HTTP call succeeded, the body
                    // exists, the body reports success and the data list is non-null.
                    ShareResp platformInfo = null;
                    if (response.isSuccessful()
                        && response.body() != null
                        && response.body().ifSuccess()
                        && response.body().getData() != null) {

                        // The first entry whose platform equals the fixed name, ignoring case,
                        // wins. Null entries are skipped.
                        for (ShareResp info : response.body().getData()) {
                            if (info != null && "DouYin".equalsIgnoreCase(info.getPlatform())) {
                                platformInfo = info;
                                break;
                            }
                        }
                    }
                    // Copied into an effectively final variable so the lambda below can capture
                    // it.
                    ShareResp finalPlatformInfo = platformInfo;
                    // Posting through runOnUiThread keeps the share helper on the main thread,
                    // whichever thread delivers the callback.
                    runOnUiThread(() -> doShare(videoPath, finalPlatformInfo, viaSystem));
                }

                @Override
                public void onFailure(Call<BaseResult<List<ShareResp>>> call, Throwable t) {
                    // A network failure still shares the video, only without platform info.
                    runOnUiThread(() -> doShare(videoPath, null, viaSystem));
                }
            }
        );
    }
    private void initViews() {
        videoPreview = findViewById(R.id.video_preview);
        btnShareDouyin = findViewById(R.id.btn_share_douyin);
        btnCancelShare = findViewById(R.id.btn_cancel_share);
    }
    private void loadCover(String coverPath) {
        if (coverPath == null || coverPath.isEmpty()) {
            return;
        }
        if (coverPath.startsWith("content://")) {
            Glide.with(this)
                    .load(Uri.parse(coverPath))
                    .centerCrop()
                    .into(videoPreview);
            return;
        }
        if (coverPath.startsWith("http://") || coverPath.startsWith("https://")) {
            Glide.with(this)
                    .load(coverPath)
                    .centerCrop()
                    .into(videoPreview);
        } else {
            File coverFile = new File(coverPath);
            if (coverFile.exists()) {
                Glide.with(this)
                        .load(coverFile)
                        .centerCrop()
                        .into(videoPreview);
            }
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 开启硬件加速
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        setContentView(R.layout.activity_highlight_share);

        // 获取传递的参数
        filePath = getIntent().getStringExtra(EXTRA_FILE_PATH);
        String coverPath = getIntent().getStringExtra(EXTRA_COVER_PATH);
        String videoId = getIntent().getStringExtra(EXTRA_VIDEO_ID);

        // With no video path there is nothing to share, so the screen shows a toast and closes.
        // The return also skips all later setup, so no listeners are attached.
        if (filePath == null || filePath.isEmpty()) {
            Toast.makeText(this, "视频路径无效", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        initViews();
        loadCover(coverPath);

        applyWindowInsets();

        // The share listeners below call fetchShareInfoAndShare, which needs serverApi, so this
        // must be created before any tap can happen.
        serverApi = RetrofitClient.getClient().create(ServerApi.class);

        // 返回按钮
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        // 分享到抖音
        btnShareDouyin.setOnClickListener(v -> fetchShareInfoAndShare(filePath, false));

        // 调用系统分享
        findViewById(R.id.btn_share_system).setOnClickListener(v -> fetchShareInfoAndShare(filePath, true));

        // 取消分享
        btnCancelShare.setOnClickListener(v -> finish());
    }

}
