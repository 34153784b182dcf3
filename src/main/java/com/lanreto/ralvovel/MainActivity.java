/*
 * Launch screen that decides at creation whether the app may start. If TennisApp flagged the
 * device as EMUI, it shows a blocking dialog and stops. Otherwise the stored consent flags choose
 * between requesting STARTUP ads with an init call, showing the rejection panel, or opening the
 * consent dialog. showAds turns an ads list into a countdown posted on mainHandler and kept in
 * skipCountdown so it can be removed later. pendingConsentAfterPolicy survives recreation through
 * the saved Bundle and is consumed in onResume, and the static instance lets postToInstance reach
 * the live activity.
 */
package com.lanreto.ralvovel;

import callbacks.ActivityTask;

import app.session.AppHelper;

import countdown.CountdownRunnable;

import tasks.UiTask;

import ralvovel.ui.listener.ListResultConsumer;
import ralvovel.ui.listener.MainActivityClickListener;
import ralvovel.ui.listener.PrivacyAgreementSpan;
import ralvovel.ui.listener.PrivacyDialogListener;
import ralvovel.ui.listener.ServiceAgreementSpan;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.lanreto.ralvovel.api.resp.AdsResp;
import com.lanreto.ralvovel.utils.AdsApiUtil;
import com.lanreto.ralvovel.utils.DouyinSdkInit;
import com.lanreto.ralvovel.utils.Logger;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class MainActivity extends AppCompatActivity {

    public TextView skipText;
    public boolean adDismissed = false;
    public ImageView adsImage;
    public AlertDialog privacyDialog;
    /**
     * Saved in onSaveInstanceState, restored in onCreate and cleared in onResume, where it
     * triggers one more consent dialog if agreement is still missing.
     */
    public boolean pendingConsentAfterPolicy = false;
    /**
     * Set in onCreate and cleared in onDestroy only while it still points to this activity, so an
     * older instance destroyed late does not wipe the newer one.
     */
    public static MainActivity instance = null;

    public View privacyRejectedPanel;

    // 倒计时任务
    public CountdownRunnable skipCountdown;
    /**
     * Bound to the main looper so posted countdowns run on the UI thread; onDestroy removes
     * skipCountdown from it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * 若当前实例存在，在其主线程上执行任务。
     */
    public static void postToInstance() {
        // The static is copied once, so the null check and the call use the same reference even if
        // onDestroy clears the field in between.
        Activity activity = instance;
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new UiTask(2));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.init(this);
        setContentView(R.layout.activity_main);
        // Assigned before the EMUI check returns, so postToInstance can reach even the blocked
        // activity.
        instance = this;
        skipText = findViewById(R.id.tv_skip);
        adsImage = findViewById(R.id.iv_ads_image);
        privacyRejectedPanel = findViewById(R.id.privacy_rejected_panel);
        findViewById(R.id.btn_view_privacy).setOnClickListener(new MainActivityClickListener(this, 0));
        findViewById(R.id.btn_exit_app).setOnClickListener(new MainActivityClickListener(this, 1));
        if (savedInstanceState != null) {
            pendingConsentAfterPolicy = savedInstanceState.getBoolean("pending_consent_after_policy", false);
        }
        // isEMUI is computed once in TennisApp.onCreate; when it is set, the early return skips
        // the consent check, the ads request and the init call entirely.
        if (TennisApp.isEMUI) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle("暂不支持EMUI系统")
                    .setMessage("感谢您的支持，但很遗憾，我们暂不支持EMUI操作系统，我们建议使用Android 13+ 系统。");
            builder.setPositiveButton("退出系统", new PrivacyDialogListener(this, 0));
            AlertDialog dialog = builder.show();
            // 点击窗口外部时不关闭对话框
            dialog.setCanceledOnTouchOutside(false);
            return;
        }
        // Preferences come from the AppHelper singleton that TennisApp.onCreate creates; a missing
        // key reads as false, so a first run counts as not agreed.
        if (((SharedPreferences) AppHelper.getInstance().prefs).getBoolean("agree_privacy", false)) {// 已同意，直接启动流程
            // Consent given: the ads result for the STARTUP type goes to ListResultConsumer with
            // code 1, and the init call runs alongside.
            AdsApiUtil.getAds("STARTUP", new ListResultConsumer(this, 1));
            DouyinSdkInit.init(this, true);
        } else { // 未同意
            // 检查是否已选择“拒绝”
            if (((SharedPreferences) AppHelper.getInstance().prefs).getBoolean("privacy_rejected", false)) {
                // 如果已选择拒绝，显示拒绝提示
                if (isActivityAlive(this)) {
                    if (privacyRejectedPanel != null) {
                        privacyRejectedPanel.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // 如果既未同意也未拒绝（即首次启动），则显示弹窗
                showPrivacyDialog();
            }
        }
    }

    @Override
    public final void onBackPressed() {
        // 如果“强制拒绝”面板正在显示，则一次返回键直接退出应用
        if (privacyRejectedPanel != null && privacyRejectedPanel.getVisibility() == View.VISIBLE) {
            // 隐私政策弹窗正在显示时不直接退出
            if (privacyDialog == null || !privacyDialog.isShowing()) {
                finishAffinity(); // 退出整个应用程序
                return;
            }
        }

        // In every other case, including the rejection panel shown under an open consent dialog,
        // the default back handling applies.
        super.onBackPressed();
    }

    /**
     * Only the first entry is used. With duration 5 and skip value 2 the threshold is 5 - 2 = 3,
     * so the label reads "剩余 5s". A skip value of 5 or more gives a threshold of 0 or less and the
     * "跳过" label at once.
     */
    public final void showAds(List<AdsResp> adsList) {
        if (adsList != null && !adsList.isEmpty()) {// 获取广告图片
            AdsResp adsResp = adsList.get(0);
            int videoDuration = adsList.get(0).getDuration();
            // A zero duration skips the ad: any earlier countdown is removed so it cannot fire
            // too, ActivityTask 29 is posted, and no image is loaded.
            if(videoDuration == 0){
                if(skipCountdown != null){
                    mainHandler.removeCallbacks(skipCountdown);
                }
                mainHandler.post(new ActivityTask(29,this,this));return;
            }
            int skipSecond = videoDuration - adsList.get(0).getSkipSecond();
            // The start drawable serves as both placeholder and error image, so a slow or failed
            // load leaves the launch artwork in place.
            Glide.with(this).load(adsResp.getResourceUrl()).placeholder(R.drawable.start).error(R.drawable.start).into(adsImage);
            AtomicInteger topLayer = new AtomicInteger(videoDuration);
            if (skipSecond <= 0) {
                skipText.setText("跳过 " + topLayer.get() + "s");
            } else {
                skipText.setText("剩余 " + topLayer.get() + "s");
            }
            skipText.setOnClickListener(new MainActivityClickListener(this, 2));
            skipCountdown = new CountdownRunnable(this, topLayer, skipSecond, 1);
            // The runnable is kept in skipCountdown so onDestroy or a later zero-duration result
            // can remove it from mainHandler.
            mainHandler.post(skipCountdown);
        } else {
            // With no ads or a null list, a fixed 3-second countdown uses threshold 0, so the
            // label starts as "跳过 3s".
            AtomicInteger topLayer = new AtomicInteger(3);
            skipText.setText("跳过 " + topLayer.get() + "s");
            skipText.setOnClickListener(new MainActivityClickListener(this, 2));
            skipCountdown = new CountdownRunnable(this, topLayer, 0, 1);
            mainHandler.post(skipCountdown);
        }
    }


    // 显示隐私政策弹窗
    public final void showPrivacyDialog() {
        // These guards make repeated calls harmless: nothing happens on a dead activity, after
        // consent, or while the dialog is showing. This matters because both onCreate and onResume
        // call this method.
        if (!isActivityAlive(this)) return;
        if (((SharedPreferences) AppHelper.getInstance().prefs).getBoolean("agree_privacy", false)) return;
        if (privacyDialog != null && privacyDialog.isShowing()) {
            return;
        }

        String message = "欢迎使用挥动网球，我们非常重视您的个人信息和隐私保护。在使用之前，请仔细阅读《服务协议》和《隐私政策》，我们将按照条款使用您的个人信息。\n\n如您同意此政策,请点击\"同意\"并开始使用我们的产品和服务,我们尽全力保护您的个人信息安全";
        SpannableString spannableString = new SpannableString(message);

        // Make "服务协议" clickable
            int startIndex = message.indexOf("《服务协议》");
            int endIndex = startIndex + "《服务协议》".length();
            ServiceAgreementSpan serviceAgreementSpan = new ServiceAgreementSpan(this);
            spannableString.setSpan(serviceAgreementSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Make "隐私政策" clickable
        startIndex = message.indexOf("《隐私政策》");
        endIndex = startIndex + "《隐私政策》".length();
        PrivacyAgreementSpan privacyAgreementSpan = new PrivacyAgreementSpan(this);
        spannableString.setSpan(privacyAgreementSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 创建AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("欢迎使用挥动网球")
                .setMessage(spannableString);
        // Agree and reject both go to PrivacyDialogListener, told apart by codes 1 and 2.
        builder.setPositiveButton("同意", new PrivacyDialogListener(this, 1));
        builder.setNegativeButton("拒绝", new PrivacyDialogListener(this, 2));
        privacyDialog = builder.create();
        privacyDialog.setCanceledOnTouchOutside(false);
        privacyDialog.setCancelable(false); // 点击返回键没用

        privacyDialog.show(); // 先显示对话框

        // 必须在 show() 之后才能 findViewById
        TextView messageTextView = privacyDialog.findViewById(android.R.id.message);
        // LinkMovementMethod routes taps on the message to its spans; without it the agreement
        // titles would not respond.
        if (messageTextView != null) {
            // 设置链接可点击
            messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        // 将 BUTTON_POSITIVE 按钮的字体颜色设为红色
        Button positiveButton = privacyDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // getButton returns a button only after show(), which is why this step also follows the
        // show call.
        positiveButton.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
    }

    @Override
    public final void onDestroy() {
        if (privacyDialog != null && privacyDialog.isShowing()) {// 销毁时关闭对话框，防止内存泄漏
            privacyDialog.setOnCancelListener(null); // 移除回调，避免内存泄漏
            privacyDialog.dismiss(); // 关闭隐私政策弹窗
            privacyDialog = null;
        }
        super.onDestroy();
        if (adsImage != null) {
            // 确保Glide取消并释放对adsImage(View)的引用，从而释放Activity
            Glide.with(getApplicationContext()).clear(adsImage);
        }
        //  在对View的引用被清除后，再取消消息
        if (mainHandler != null) {
            if (skipCountdown != null) {
                mainHandler.removeCallbacks(skipCountdown); // 停止倒计时
            }
        }
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (pendingConsentAfterPolicy) {
            // Cleared before the check, so one setting of the flag yields at most one dialog.
            pendingConsentAfterPolicy = false; // 重置标记
            if (!((SharedPreferences) AppHelper.getInstance().prefs).getBoolean("agree_privacy", false) && isActivityAlive(this)) {
                showPrivacyDialog();
            }
        }
    }

    // 保存标记的状态
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("pending_consent_after_policy", pendingConsentAfterPolicy);
    }



}
