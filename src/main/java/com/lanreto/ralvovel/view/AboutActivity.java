/*
 * Builds the about screen and wires its items to version display, update checks, agreement pages,
 * log upload, model reloads, an admin statistics page and account deletion. The update path is a
 * chain of remote resource lookups, each callback starting the next: latest_version, then
 * download_latest_link, then latest_version again, then upgrade_force_version, then upgrade_desc.
 * The results are carried as arguments until showUpdateDialogDetails builds the dialog. The two
 * model reloads share static flags on TennisApp with background threads, so a second confirmation
 * while a reload is flagged only shows a toast. Account deletion passes two confirmation dialogs
 * before the server call clears local session state.
 */
package com.lanreto.ralvovel.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.TennisApp;
import com.lanreto.ralvovel.api.RetrofitClient;
import com.lanreto.ralvovel.api.ServerApi;
import com.lanreto.ralvovel.api.resp.BaseResult;
import com.lanreto.ralvovel.traker.TrackerTennis;
import com.lanreto.ralvovel.utils.DownloadApkUtil;
import com.lanreto.ralvovel.utils.Logger;
import com.lanreto.ralvovel.utils.ResourcesApiUtil;
import com.lanreto.ralvovel.utils.SafeDialogFragment;
import com.lanreto.ralvovel.utils.VersionCompare;

import app.audio.AudioTrackerTennis;
import app.session.AppHelper;
import app.session.UserCache;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AboutActivity extends AppCompatActivity {

    /**
     * Created in onCreate and used only by deleteUser to call the account deletion endpoint.
     */
    private ServerApi api;
    /**
     * Built with this activity in onCreate; it creates the update dialog in
     * showUpdateDialogDetails.
     */
    DownloadApkUtil downloadApkUtil;
    /**
     * Holds the most recently built update dialog so closeUpgradeDialog can dismiss it; each
     * showUpdateDialogDetails call replaces it.
     */
    SafeDialogFragment updateDialog;
    /**
     * lastClickTime and totalClicks are the tap counter state for onVersionTitleClick; both are
     * reset after the seventh tap fires.
     */
    private long lastClickTime = 0;
    private int totalClicks = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because every findViewById there resolves
        // against it.
        setContentView(R.layout.activity_about);

        // 初始化 API 服务
        api = RetrofitClient.getClient().create(ServerApi.class);
        downloadApkUtil = new DownloadApkUtil(this);

        // initViews starts a version lookup immediately, so the API client and downloader are
        // created first.
        initViews();
    }

    /**
     * 初始化视图和设置点击监听器
     */
    private void initViews() {
        // 设置标题
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText("关于挥动网球");

        // 设置返回按钮点击事件
        ImageView btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> onBackClick(v));

        // 上传错误日志反馈
        findViewById(R.id.error_log_feedback).setOnClickListener(this::showUploadLogsDialog);

        // 设置版本信息
        TextView tvVersion = findViewById(R.id.tv_version);
        // Falls back to "1.0.0" when the package lookup fails. The same captured value is used by
        // both the label lambda and the click lambda below.
        String currentVersion = getVersionName();
        tvVersion.setText("V " + currentVersion);

        // 设置检查更新ui显示
        TextView tvUpdateInfo = findViewById(R.id.tv_update_info);
        // Runs once when the screen opens and only updates the label text and colour; it never
        // opens a dialog.
        checkForUpdates(latestVersion -> updateVersionText(currentVersion, tvUpdateInfo, latestVersion));

        // 检查更新
        findViewById(R.id.check_update_item).setOnClickListener(
                v -> checkForUpdates(latestVersion -> checkLatestVersion(currentVersion, latestVersion)));

        // 如果是管理员，显示管理员区域
        if (UserCache.getCachedUser() != null
                && "admin".equalsIgnoreCase(UserCache.getCachedUser().getUserType())) {
            findViewById(R.id.admin_area_card).setVisibility(View.VISIBLE);
            findViewById(R.id.admin_area_card).setOnClickListener(this::onAdminAreaClick);
        }

        // 设置各项点击事件
        findViewById(R.id.privacy_policy_item).setOnClickListener(v -> openPrivacyPolicy());
        findViewById(R.id.terms_of_service_item).setOnClickListener(v -> openTermsOfService());

        findViewById(R.id.reload_audio_module).setOnClickListener(this::onReloadAudioClick);
        findViewById(R.id.reload_module).setOnClickListener(this::onReloadModelClick);
        findViewById(R.id.personal_info_collection_item).setOnClickListener(v -> openPersonalInfoCollection());
        findViewById(R.id.third_party_sharing_item).setOnClickListener(v -> openThirdPartySharing());
        findViewById(R.id.logout_item).setOnClickListener(v -> showLogoutDialog());
        // Taps on the beian item feed the seven-tap counter in onVersionTitleClick.
        findViewById(R.id.beian).setOnClickListener(this::onVersionTitleClick);
        // 应用 Window Insets
        View rootLayout = findViewById(R.id.root_layout);
        // The insets listener pushes the title bar down by the system bar height each time insets
        // are dispatched.
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, this::applyWindowInsets);
    }

    /**
     * 处理返回按钮点击事件
     * @param view 返回按钮视图
     */
    private void onBackClick(View view) {
        finish();
    }

    /**
     * 处理上传日志确认对话框点击事件
     *
     * @param button 对话框按钮
     */
    private void onUploadLogsConfirmed(SafeDialogFragment.DialogButton button) {
        if (button.isPositiveButton) {
            uploadLogsToServer(this);
        }
    }

    /**
     * 连续快速点击备案信息7次触发测试崩溃
     *
     * @param view 被点击的视图
     */
    private void onVersionTitleClick(View view) {
        // Wall-clock milliseconds; only the difference between consecutive taps matters.
        long currentTime = System.currentTimeMillis();

        // 两次点击间隔超过3秒则重新计数
        if (currentTime - lastClickTime > 3000) {
            totalClicks = 0; // 超过3秒重置
        }

        totalClicks++;
        lastClickTime = currentTime;

        // The seventh tap with every gap at most 3000 ms posts the crash. The counters are cleared
        // so another full sequence of seven is needed.
        if (totalClicks == 7) {
            triggerGlobalCrash();
            totalClicks = 0;
            lastClickTime = 0;
        }
    }

    /**
     * 应用边距到指定视图
     *
     * @param view 需要应用边距的视图
     * @param top 顶部边距值
     */
    private void applyTopMargin(View view, int top) {
        if (view == null) return;
        // Assumes the title bar's parent supplies MarginLayoutParams; any other type makes this
        // cast throw ClassCastException. A null view is simply ignored.
        final ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.topMargin = top;
        view.setLayoutParams(params);
    }

    /**
     * 应用 WindowInsets 处理
     *
     * @param view 根视图
     * @param insets Window Insets
     * @return 处理后的 Window Insets
     */
    private WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
        // The top system bar inset in pixels, such as the status bar height, becomes the title
        // bar's top margin.
        int top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
        applyTopMargin(findViewById(R.id.titleBar), top);
        // Returning the insets unchanged leaves them available to child views as well.
        return insets;
    }

    /**
     * 显示上传日志确认对话框
     *
     * @param view 上传日志按钮视图
     */
    private void showUploadLogsDialog(View view) {
        // The third DialogButton argument marks "确定上传" as the positive button, and
        // onUploadLogsConfirmed acts only on that button. The tag "upload_logs" identifies the
        // fragment.
        SafeDialogFragment.showSafe(this, SafeDialogFragment.newInstance(
                "上传日志反馈",
                "确定要上传日志文件吗？这将帮助我们诊断和解决应用问题。",
                Arrays.asList(
                        new SafeDialogFragment.DialogButton("取消"),
                        new SafeDialogFragment.DialogButton("确定上传", getResources().getColor(android.R.color.holo_red_dark), true)
                ),
                this::onUploadLogsConfirmed
        ), "upload_logs");
    }

    /**
     * Called from the screen-open lookup. A null latestVersion short-circuits before
     * VersionCompare, so that call never receives null.
     */
    void updateVersionText(String currentVersion, TextView tvUpdateInfo, String latestVersion) {
        // The label uses the same VersionCompare check as the click path, so it only announces
        // an update when the latest version is reported as higher.
        if (latestVersion == null
                || !VersionCompare.isLatestVersionHigher(currentVersion, latestVersion, getVersionCode())) {
            // 没有更新版本
            tvUpdateInfo.setText("暂无新版本");
            tvUpdateInfo.setTextColor(getResources().getColor(R.color.black));
        } else {
            // 有更新版本
            tvUpdateInfo.setText("更新V" + latestVersion + "版本");
            tvUpdateInfo.setTextColor(getResources().getColor(R.color.red));
        }
    }

    /**
     * Thin wrapper over the latest_version lookup. Its callers receive the raw value, which
     * updateVersionText allows to be null.
     */
    void checkForUpdates(Consumer<String> dataCallback) {
        String resourceKey = "latest_version";
        ResourcesApiUtil.getResource(this, resourceKey, resourceValue -> dataCallback.accept(resourceValue));
    }

    // 不再提示更新的版本号
    private static final String PREF_DONT_SHOW_UPDATE_VERSION = "dont_show_update_version";


    /**
     * 显示更新弹窗
     *
     * @param downloadLink 最新版本下载地址
     */
    private void showUpdateDialog(String downloadLink) {
        // Fetches latest_version again instead of taking it from checkLatestVersion, so the dialog
        // shows the version returned by this second lookup.
        String resourceKey = "latest_version";
        ResourcesApiUtil.getResource(this, resourceKey,
                latestVersion -> loadForceVersion(downloadLink, latestVersion));
    }

    /**
     * 检查最新版本
     */
    void checkLatestVersion(String currentVersion, String latestVersion) {
        // The label makes the same check. VersionCompare also receives the installed version code.
        // The download link is fetched only when it reports a newer version.
        boolean latest = VersionCompare.isLatestVersionHigher(currentVersion, latestVersion, getVersionCode());
        if (latest) {
            // The download link goes to onCheckUpdateClick, which continues the chain through
            // showUpdateDialog.
            ResourcesApiUtil.getResource(this, "download_latest_link", this::onCheckUpdateClick);
            return;
        }

        // Shown whenever VersionCompare reports no higher version, including when the lookup
        // returned nothing comparable.
        Toast.makeText(AboutActivity.this, "当前已是最新版本", Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the full long version code for VersionCompare. A failed package lookup yields 1.
     */
    private long getVersionCode() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // getLongVersionCode exists on PackageInfo only from API level 28.
            return packageInfo.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 1;
        }
    }

    /**
     * Supplies the displayed version and the string checked against the forced-version list. It
     * falls back to "1.0.0" on lookup failure.
     */
    private String getVersionName() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "1.0.0";
        }
    }

    /**
     * 加载需要强制更新的版本
     */
    private void loadForceVersion(String downloadLink, String latestVersion) {
        // The forced-version list is fetched before the description. The link and version are
        // passed along unchanged to the next step.
        ResourcesApiUtil.getResource(this, "upgrade_force_version",
                forceVersions -> loadUpgradeDesc(latestVersion, downloadLink, forceVersions));
    }

    /**
     * 加载升级描述
     */
    void loadUpgradeDesc(String latestVersion, String downloadLink, String forceVersions) {
        // Last lookup in the chain. Its value becomes the source argument of
        // showUpdateDialogDetails.
        String resourceKey = "upgrade_desc";
        ResourcesApiUtil.getResource(this, resourceKey,
                resourceValue -> showUpdateDialogDetails(forceVersions, latestVersion, downloadLink, resourceValue));
    }

    /**
     * 显示更新弹窗详情
     */
    private void showUpdateDialogDetails(String resourceData, String latestVersion, String downloadLink, String source) {
        // Rechecks the installed version name here rather than reusing the value captured in
        // initViews.
        String versionName = getVersionName();
        boolean isForceUpdateRequired = false;
        if (resourceData != null) {
            // Force update requires an exact match with one comma-separated entry. With
            // versionName "1.2" and forceVersions "1.2.1,1.3", the update is not forced. A null
            // resource means not forced.
            isForceUpdateRequired = VersionCompare.isForcedVersion(resourceData, versionName);
        }
        // Copies the flag into a variable that is never reassigned, so the dialog callback lambda
        // can capture it.
        boolean forceUpdateRequired = isForceUpdateRequired;

        // Starts empty, so the dialog gets an empty list when no description is available.
        List<String> updateDesc = new ArrayList<>();

        // 解析服务器返回的更新描述
        String updateDescJson = source;
        if (updateDescJson != null) {
            Gson gson = new Gson();
            // Builds the runtime type List<String>, so Gson produces a string list rather than raw
            // objects.
            Type listType = TypeToken.getParameterized(List.class, String.class).getType();
            // The upgrade_desc value must be a JSON array of strings, for example ["fix A","fix
            // B"]. If source is null or malformed, the list stays empty.
            try {
                updateDesc = gson.fromJson(updateDescJson, listType);
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }

        // 使用工具类创建对话框
        updateDialog = this.downloadApkUtil.createUpdateDialog(
                latestVersion,
                updateDesc,
                isForceUpdateRequired,
                proceed -> {
                    if (proceed) {
                        // 用户选择立即更新
                        DownloadApkUtil.downloadApk(AboutActivity.this, downloadLink, latestVersion);
                    } else {
                        // 用户取消
                        if (forceUpdateRequired) {
                            // 强制更新，提示必须更新
                            Toast.makeText(AboutActivity.this, "请更新最新版本后再使用", Toast.LENGTH_SHORT).show();
                        } else {
                            // 记录本次取消的版本，本次版本不再提示（直到有新版本）
                            SharedPreferences prefs = (SharedPreferences) AppHelper.getInstance().target;
                            prefs.edit().putString(PREF_DONT_SHOW_UPDATE_VERSION, latestVersion).apply();
                            closeUpgradeDialog();
                            Toast.makeText(AboutActivity.this, "已取消更新", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );

        // 显示对话框
        if (!isFinishing() && !getSupportFragmentManager().isStateSaved()) {
            updateDialog.show(getSupportFragmentManager(), "update_dialog");
        }
    }

    /**
     * 关闭升级弹窗
     */
    private void closeUpgradeDialog() {
        // Clearing the field after dismissing makes a second call a no-op.
        if (updateDialog != null) {
            updateDialog.dismiss();
            updateDialog = null;
        }
    }

    /**
     * 获取到下载地址后显示更新弹窗
     *
     * @param downloadLink 最新版本下载地址
     */
    private void onCheckUpdateClick(String downloadLink) {
        // Receives the download link from the download_latest_link lookup and starts the rest of
        // the update chain.
        showUpdateDialog(downloadLink);
    }

    /**
     * 处理管理员权限区域点击事件
     *
     * @param view 管理员权限区域视图
     */
    private void onAdminAreaClick(View view) {
        openAdminManager();
    }

    /**
     * 打开管理员模式
     */
    private void openAdminManager() {
        // Reached only through the admin card, which gets its listener only for admin users.
        Intent intent = new Intent(AboutActivity.this, StatisticsActivity.class);
        startActivity(intent);
    }

    /**
     * 打开隐私政策页面
     */
    private void openPrivacyPolicy() {
        Intent intent = new Intent(AboutActivity.this, AgreementActivity.class);
        // AgreementActivity receives the page kind in the "type" extra: "privacy" here, and
        // "service", "personalInfoCollection" and "thirdPartySharing" in the sibling methods.
        intent.putExtra("type","privacy");
        startActivity(intent);
    }

    /**
     * 打开服务协议页面
     */
    private void openTermsOfService() {
        Intent intent = new Intent(AboutActivity.this, AgreementActivity.class);
        intent.putExtra("type","service");
        startActivity(intent);
    }

    /**
     * 重新加载模型
     */
    private void onReloadAudioClick(View view) {
        reloadAudioModel();
    }

    /**
     * 重新加载模型
     */
    private void onReloadModelClick(View view) {
        reloadModel();
    }

    /**
     * 重新加载模型
     */
    private void reloadAudioModelTask() {
        Logger.i("About", "加载模型-ING");
        // Runs on reload-audio-thread. The flag is cleared only after init returns, so
        // confirmations during the load get the waiting toast.
        AudioTrackerTennis.init(this, true);
        TennisApp.loadAudioModel = false;
        Logger.i("About", "加载模型执行完成");
    }

    /**
     * 重新加载模型对话框
     */
    private void reloadAudioModel() {
        SafeDialogFragment dialog = SafeDialogFragment.newInstance(
                "重新加载粗剪模型",
                "确认重新加载粗剪模型吗？\n" +
                        "如果您遇到选择视频分析异常，并提示模型异常，才需要此操作。\n" +
                        "注意：此操作每天最多操作2-3次，请谨慎操作。",
                Arrays.asList(
                        new SafeDialogFragment.DialogButton("取消"),
                        new SafeDialogFragment.DialogButton("确定", getResources().getColor(android.R.color.holo_red_dark), true)
                ),
                this::onReloadAudioConfirmed
        );
        SafeDialogFragment.showSafe(this, dialog, "reload_audio");
    }

    /**
     * 重新加载模型
     */
    private void reloadModelTask() {
        Logger.i("About", "加载精剪模型-ING");
        // Runs on reload-opencv-thread. TennisApp.loadModel stays true until this init call
        // returns.
        TrackerTennis.init(this, false, "gpu", true);
        TennisApp.loadModel = false;
        Logger.i("About", "加载精剪模型执行完成");
    }

    /**
     * 重新加载模型对话框
     */
    private void reloadModel() {
        SafeDialogFragment dialog = SafeDialogFragment.newInstance(
                "重新加载精剪模型",
                "确认重新加载精剪模型吗？\n" +
                        "如果您遇到视频精剪分析异常，并提示模型异常，才需要此操作。\n" +
                        "注意：此操作每天最多操作2-3次，请谨慎操作。",
                Arrays.asList(
                        new SafeDialogFragment.DialogButton("取消"),
                        new SafeDialogFragment.DialogButton("确定", getResources().getColor(android.R.color.holo_red_dark), true)
                ),
                this::onReloadModelConfirmed
        );
        SafeDialogFragment.showSafe(this, dialog, "reload_model");
    }

    private void onReloadAudioConfirmed(SafeDialogFragment.DialogButton button) {
        if (button.isPositiveButton) {
            // The flag is checked and set on the click thread before the worker starts, so a
            // second confirmation during loading sees true.
            if (!TennisApp.loadAudioModel) {
                // Locks on TennisApp.class around setting the flag and starting the thread.
                synchronized (TennisApp.class) {
                    TennisApp.loadAudioModel = true;
                    new Thread(this::reloadAudioModelTask, "reload-audio-thread").start();
                }
            } else {
                Toast.makeText(this, "正在加载粗剪模型，请稍等...", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void onReloadModelConfirmed(SafeDialogFragment.DialogButton button) {
        if (button.isPositiveButton) {
            // Same pattern as the audio reload, using the separate loadModel flag, so both reloads
            // can run at the same time.
            if (!TennisApp.loadModel) {
                synchronized (TennisApp.class) {
                    TennisApp.loadModel = true;
                    new Thread(this::reloadModelTask, "reload-opencv-thread").start();
                }
            } else {
                Toast.makeText(this, "正在加载精剪模型，请稍等...", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 打开个人信息收集清单页面
     */
    private void openPersonalInfoCollection() {
        Intent intent = new Intent(AboutActivity.this, AgreementActivity.class);
        intent.putExtra("type","personalInfoCollection");
        startActivity(intent);
    }

    /**
     * 打开第三方信息共享清单页面
     */
    private void openThirdPartySharing() {
        Intent intent = new Intent(AboutActivity.this, AgreementActivity.class);
        intent.putExtra("type","thirdPartySharing");
        startActivity(intent);
    }

    /**
     * 显示注销账户对话框
     */
    private void showLogoutDialog() {
        SafeDialogFragment dialog = SafeDialogFragment.newInstance(
                "确认注销",
                "确定要注销账户吗？此操作将清除所有数据且无法恢复。",
                Arrays.asList(
                        new SafeDialogFragment.DialogButton("取消"),
                        new SafeDialogFragment.DialogButton("确定", getResources().getColor(android.R.color.holo_red_dark), true)
                ),
                this::onLogoutConfirmed
        );
        SafeDialogFragment.showSafe(this, dialog, "logout_confirm");
    }

    /**
     * 处理注销账户确认对话框点击事件
     *
     * @param button 对话框按钮
     */
    private void onLogoutConfirmed(SafeDialogFragment.DialogButton button) {
        if (button.isPositiveButton) {
            // A positive answer opens a second dialog instead of deleting, so deletion needs two
            // positive clicks.
            showLogoutFinalConfirmDialog();
        }
    }

    /**
     * 显示最后一次确认注销账户对话框
     */
    private void showLogoutFinalConfirmDialog() {
        SafeDialogFragment finalConfirmDialog = SafeDialogFragment.newInstance(
                "最后一次确认",
                "一旦注销账号，所有数据不可恢复，如有需要请备份后，再注销。",
                Arrays.asList(
                        new SafeDialogFragment.DialogButton("取消"),
                        new SafeDialogFragment.DialogButton("删除账户", getResources().getColor(android.R.color.holo_red_dark), true)
                ),
                this::onLogoutFinalConfirmed
        );
        SafeDialogFragment.showSafe(this, finalConfirmDialog, "logout_final");
    }

    /**
     * 处理最后一次确认注销账户对话框点击事件
     *
     * @param button 对话框按钮
     */
    private void onLogoutFinalConfirmed(SafeDialogFragment.DialogButton button) {
        if (button.isPositiveButton) {
            // Reached only after both dialogs are confirmed.
            deleteUser();
        }
    }

    /**
     * 删除用户账户
     */
    private void deleteUser() {
        // 调用 API
        api.deleteUser().enqueue(new Callback<BaseResult<Boolean>>() {
            @Override
            public void onResponse(Call<BaseResult<Boolean>> call, Response<BaseResult<Boolean>> response) {
                BaseResult<Boolean> body = response.body();
                // Local state is cleared only for a non-null, successful body. Any other response
                // leaves the user logged in and shows a failure message.
                if (body != null && body.ifSuccess()) {
                    Toast.makeText(AboutActivity.this, "注销成功", Toast.LENGTH_SHORT).show();

                    // 清除本地缓存和Token
                    UserCache.cachedUser = null;
                    UserCache.cachedMember = null;
                    UserCache.cachedUserTime = 0;
                    AppHelper.getInstance().clearTokens();
                    // 跳转到登录页面
                    Intent intent = new Intent(AboutActivity.this, LoginActivity.class);
                    // NEW_TASK together with CLEAR_TASK removes the existing activities, so Back
                    // from login does not return here.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(AboutActivity.this, "注销失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<BaseResult<Boolean>> call, Throwable t) {
                // Covers transport failures. If the Throwable has no message, the toast shows
                // "null" after the prefix.
                Toast.makeText(AboutActivity.this, "网络错误: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 关于页面触发一次全局异常
     */
    private void triggerGlobalCrash() {
        // 在主线程抛出异常
        new Handler(getMainLooper()).post(() -> throwSimulatedCrash());
    }

    /**
     * 抛出模拟崩溃异常（仅开发测试用）
     */
    static void throwSimulatedCrash() {
        // Called through a Handler post on the main looper, so it is thrown from a later message
        // rather than inside the click handling.
        throw new RuntimeException("模拟全局崩溃 - 开发者触发的测试异常");
    }

    /**
     * 上传日志到服务器
     *
     * @param context 上下文
     */
    private void uploadLogsToServer(Context context) {
        // Logs the device summary before starting the upload.
        Logger.i("LOG UPLOAD", buildInfo());
        // The result arrives through the callback and is reported as a toast by
        // showFeedbackResult.
        Logger.upload(false, success -> showFeedbackResult(context, success));
    }

    /**
     * 构建诊断报告的基础信息
     *
     * @return 基础信息的字符串
     */
    private String buildInfo() {
        // One "label: value" line per item, each ending in a newline.
        StringBuilder report = new StringBuilder();
        // 时间戳
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        report.append("上传时间: ").append(timestamp).append("\n");
        // 用户ID
        report.append("用户ID: ").append(getCachedUserId()).append("\n");
        // 应用信息
        report.append("应用包名: ").append(getPackageName()).append("\n");
        report.append("应用版本: ").append(getAppVersion()).append("\n");
        // Android 版本信息
        report.append("设备品牌: ").append(Build.BRAND).append("\n");
        report.append("设备型号: ").append(Build.MODEL).append("\n");
        report.append("系统版本: ").append(Build.VERSION.RELEASE).append("\n");
        report.append("SDK版本: ").append(Build.VERSION.SDK_INT).append("\n");
        return report.toString();
    }


    /**
     * 显示反馈结果
     *
     * @param context 上下文
     * @param success 反馈是否成功
     */
    private static void showFeedbackResult(Context context, Boolean success) {
        // Chooses between the success and failure toast from the upload callback result.
        if (success) {
            Toast.makeText(context, "反馈成功", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, "反馈失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 获取用户ID
     *
     * @return 用户ID
     */
    private String getCachedUserId() {
        // "0" marks a report made with no cached user.
        if (UserCache.getCachedUser() == null) {
            return "0";
        }
        return UserCache.getCachedUser().getUserId();
    }

    private String getAppVersion() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Combines the version name and the int versionCode, for example "2.3.1(45)".
            return packageInfo.versionName + "(" + packageInfo.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            // Any lookup failure is reported as "未知" rather than a version string.
            return "未知";
        }
    }

    @Override
    public void onDestroy() {
        // Only delegates to the superclass; no state of this activity is released here.
        super.onDestroy();
    }
}
