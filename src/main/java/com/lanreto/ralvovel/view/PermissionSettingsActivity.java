/*
 * Shows the permission settings screen: a title bar with a back button and three rows for camera,
 * microphone and gallery. Every row calls the same
 * StoragePermissionHelper.openAppPermissionSettings, so no row checks or requests a single
 * permission here. A window insets listener on root_layout moves the included title bar below the
 * top inset.
 */
package com.lanreto.ralvovel.view;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.utils.StoragePermissionHelper;

/**
 * 权限设置Activity
 * 显示应用所需的各种权限信息，并引导用户前往系统设置页面管理权限
 */
public class PermissionSettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_settings);

        // 初始化界面元素
        initViews();
    }

    private void initViews() {
        // 设置标题
        TextView titleView = findViewById(R.id.tv_title);
        titleView.setText("权限设置");

        // 返回按钮
        ImageView btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 摄像头权限项点击事件
        View cameraPermissionItem = findViewById(R.id.camera_permission_item);
        cameraPermissionItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera, microphone and gallery rows all make this same call, so they differ
                // only in their labels.
                StoragePermissionHelper.openAppPermissionSettings(PermissionSettingsActivity.this);
            }
        });

        // 麦克风权限项点击事件
        View microphonePermissionItem = findViewById(R.id.microphone_permission_item);
        microphonePermissionItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoragePermissionHelper.openAppPermissionSettings(PermissionSettingsActivity.this);
            }
        });

        // 相册权限项点击事件
        View galleryPermissionItem = findViewById(R.id.gallery_permission_item);
        galleryPermissionItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoragePermissionHelper.openAppPermissionSettings(PermissionSettingsActivity.this);
            }
        });

        // 适配系统栏
        View mainLayout = findViewById(R.id.root_layout);
        // The static helper gets this activity so it can look up the title bar and set its margin.
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout, (v, insets) -> applyWindowInsets(this, v, insets));
    }

    /**
     * Public and static, taking the activity explicitly; it returns the insets unchanged after
     * adjusting the title bar.
     */
    public static WindowInsetsCompat applyWindowInsets(PermissionSettingsActivity activity, View v, WindowInsetsCompat insets) {
        // 519：状态栏、导航栏、标题栏及系统浮层
        Insets systemInsets = insets.getInsets(519);
        // 标题栏顶部增加 Margin，避免被状态栏覆盖
        activity.applyTopMargin(activity.findViewById(R.id.include_title_bar), systemInsets.top);
        return insets;
    }

    // 为视图设置顶部 Margin
    private void applyTopMargin(View targetView, int topMargin) {
        // A missing view means there is nothing to adjust; when present, its params must be margin
        // params or the cast throws.
        if (targetView == null) return;

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) targetView.getLayoutParams();
        params.topMargin = topMargin;
        targetView.setLayoutParams(params);
    }
}
