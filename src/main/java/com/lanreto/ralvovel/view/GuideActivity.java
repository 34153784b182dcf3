/*
 * Landscape three-step tutorial screen. onCreate loads the layout, binds the views, shows step 0
 * and only then wires the buttons. Each press of the next button increments currentStep and
 * redraws the screen from the parallel title and desc arrays, showing only the image for that
 * step. Reaching step 2 replaces the next button's listener, so the following press may write the
 * show_tutorial_next_time preference, opens Camera2VideoActivity and finishes. The root's insets
 * listener shifts the root down by the top system inset and the button container up by the bottom
 * inset.
 */
package com.lanreto.ralvovel.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.session.AppHelper;

import com.lanreto.ralvovel.R;

public class GuideActivity extends Activity {

    private ImageView imageView1;
    private ImageView imageView2;
    private ImageView imageView3;
    /**
     * Indexes title and desc, so it must stay within 0 to 2; the listener swap at step 2 stops the
     * next button from pushing it further.
     */
    private int currentStep = 0;  // 当前步骤
    private TextView titleText;
    private TextView descriptionText;
    private Button nextButton;
    private ImageView closeButton;

    /**
     * Entry i of title and of desc is shown at step i; the third step has an empty description.
     */
    private String[] title = {
            "拍摄高度示例",
            "拍摄缩放示例",
            "其他设置",
    };

    private String[] desc = {
            "尽量保证每条底线后方几米处都能看到，尽量避免网顶与场地线重合",
            "尽量靠近球场，同时在画面上能看到单打场地的所有角落",
            "",
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置横屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // 加载布局
        setContentView(R.layout.activity_guide);

        // 初始化视图
        initViews();

        // 显示第一步引导
        showGuideStep(currentStep);

        // 设置点击事件
        setupListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initViews() {
        imageView1 = findViewById(R.id.imageView1);
        imageView2 = findViewById(R.id.imageView2);
        imageView3 = findViewById(R.id.imageView3);
        titleText = findViewById(R.id.titleText);
        descriptionText = findViewById(R.id.descriptionText);
        nextButton = findViewById(R.id.nextButton);
        closeButton = findViewById(R.id.closeButton);

        View root = findViewById(R.id.root_layout);
        // Runs on every insets dispatch, and buttonContainer is looked up each time; the margin
        // helpers ignore a null view.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> handleWindowInsets(root, findViewById(R.id.buttonContainer), insets));
    }

    WindowInsetsCompat handleWindowInsets(View topView, View bottomView, WindowInsetsCompat windowInsets) {
        // 系统栏的边距
        Insets insets = windowInsets.getInsets(519);

        applyTopMargin(topView, insets.top);
        applyBottomMargin(bottomView, insets.bottom);

        // Returning the insets unconsumed lets child views still receive them.
        return windowInsets;
    }

    /**
     * 设置底部间距
     */
    private void applyBottomMargin(View v, int bottomInset) {
        if (v == null) return;

        // The cast is unchecked, so the view's parent must give it MarginLayoutParams.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        lp.bottomMargin = bottomInset;  // 贴着虚拟按钮
        // Setting the params again makes the new margin take effect in the next layout pass.
        v.setLayoutParams(lp);
    }

    /**
     * 设置顶部间距
     */
    private void applyTopMargin(View v, int topInset) {
        if (v == null) return;

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        lp.topMargin = topInset;
        v.setLayoutParams(lp);
    }

    private void setupListeners() {
        // No bound check is needed here because showGuideStep(2) replaces this listener before
        // currentStep can pass 2.
        nextButton.setOnClickListener(v -> {
            currentStep++;
            showGuideStep(currentStep);
        });
        closeButton.setOnClickListener(this::onCloseClicked);
    }

    void onCloseClicked(View v) {
        // Leaves without touching the preference or opening the camera screen.
        finish();
    }

    private void showGuideStep(int step) {
        titleText.setText(title[step]);
        descriptionText.setText(desc[step]);
        imageView1.setVisibility(step == 0 ? View.VISIBLE : View.GONE);
        imageView2.setVisibility(step == 1 ? View.VISIBLE : View.GONE);
        imageView3.setVisibility(step == 2 ? View.VISIBLE : View.GONE);

        // Step 2 is the last entry in the arrays, so it reveals the checkbox and turns the next
        // button into a finish button.
        if (step == 2) {
            CheckBox checkBox = findViewById(R.id.showGuideCheckBox);
            checkBox.setVisibility(View.VISIBLE);
            nextButton.setText("我知道了");
            // Replaces the listener from setupListeners, so currentStep is no longer incremented.
            nextButton.setOnClickListener(view -> {
                // Only an unchecked box writes, storing false; a checked box leaves whatever value
                // is already stored.
                if (!checkBox.isChecked()) {
                    ((SharedPreferences) AppHelper.getInstance().preferences).edit()
                            .putBoolean("show_tutorial_next_time", checkBox.isChecked())
                            .apply();
                }
                Intent intent = new Intent(this, Camera2VideoActivity.class);
                startActivity(intent);
                // Finishing means going back from the camera screen does not return to this guide.
                finish();
            });
        }
    }
}
