/*
 * Runs the profile/settings screen. It wires the bottom navigation, the profile entries and the
 * logout button. A notification switch stores the user's choice in shared preferences under
 * "notification_switch_1": 1 for on, -1 for off, and an absent value (read as 0) for never chosen.
 * It also drives the runtime permission request that uses request code 1001. The ignoreChange flag
 * is shared between the switch listener and the permission-denied dialog handler, so a
 * programmatic re-sync of the switch is not treated as a user tap. Logout clears the cached user,
 * calls the server if a token exists, and always ends on the login screen.
 */
package com.lanreto.ralvovel.view;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.session.AppHelper;
import app.session.UserCache;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.api.RetrofitClient;
import com.lanreto.ralvovel.api.ServerApi;
import com.lanreto.ralvovel.api.resp.BaseResult;
import com.lanreto.ralvovel.api.resp.UserProfileResp;
import com.lanreto.ralvovel.utils.Logger;
import com.lanreto.ralvovel.utils.ResourcesApiUtil;
import com.lanreto.ralvovel.utils.SafeDialogFragment;

import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingsActivity extends AppCompatActivity {
    ServerApi serverApi;
    Switch notificationSwitch;
    SharedPreferences sharedPreferences;

    /**
     * When true, the next switch listener call is swallowed and the flag is reset.
     * handlePermissionDeniedConfirm sets it around its re-sync of the switch.
     */
    boolean ignoreChange = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        serverApi = RetrofitClient.getClient().create(ServerApi.class);

        setContentView(R.layout.activity_settings);

        View v = findViewById(R.id.root_layout);
        // The root layout is pushed down by the top inset. The insets are returned unconsumed, so
        // child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(v, (view, insets) -> applyWindowInsets(v, view, insets));


        initNavigate();

        notificationSwitch = findViewById(R.id.notification_switch);
        // This relies on AppHelper's target being a SharedPreferences. performLogout reads the
        // login token from the same object.
        sharedPreferences = (SharedPreferences) AppHelper.getInstance().target;
        // Runs before the change listener is attached, so the initial setChecked does not save a
        // preference or request permission.
        initNotificationSwitch();

        notificationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // 1. 拦截点：如果是初始化动的，直接拦死这次状态改变
            if (ignoreChange) {
                ignoreChange = false; // 放下拦截标记，让以后的真实点击能正常响应
                return;
            }

            // 下面是正常的点击业务逻辑
            switchOpenOrCloseUI(notificationSwitch, isChecked);
            if (isChecked) {
                // 1 marks an explicit user choice of on. initNotificationSwitch then shows the
                // switch on regardless of the system permission state.
                sharedPreferences.edit().putInt("notification_switch_1", 1).apply();
                checkAndRequestNotificationPermission();
            } else {
                sharedPreferences.edit().putInt("notification_switch_1", -1).apply();
                // The dialog is only offered while the system permission is still granted. Turning
                // the switch off only records -1 in the app.
                if (hasNotificationPermission()) {
                    showDisableNotificationDialog();
                }
            }
        });


        // The result arrives in onUserProfileLoaded. A null profile sends the user to the login
        // screen.
        UserCache.fetchUserProfile(this::onUserProfileLoaded, this);

        findViewById(R.id.personal_profile_item).setOnClickListener(this::openPersonalProfile);
        findViewById(R.id.permission_settings_item).setOnClickListener(this::openPermissionSettings);
        findViewById(R.id.wechat_group_item).setOnClickListener(this::openWechatGroup);
        findViewById(R.id.xhs_account_item).setOnClickListener(this::fetchXhsResource);
        findViewById(R.id.member_privilege_list).setOnClickListener(this::openMemberPrivilege);
        findViewById(R.id.order_list_item).setOnClickListener(this::openOrderTable);

        TextView versionItem = findViewById(R.id.version_item);
        String versionName = getVersionName();
        // The text joins the version name and code, e.g. name "1.2" and code 15 give "版本 1.2.15".
        versionItem.setText("版本 " + versionName);

        findViewById(R.id.about_item).setOnClickListener(this::openAbout);
        findViewById(R.id.logout_button).setOnClickListener(this::showLogoutConfirm);
    }

    /**
     * 用户信息为空时跳转登录，否则显示手机号
     */
    void onUserProfileLoaded(UserProfileResp resp) {
        if (resp == null) {
            navigateToLogin();
            return;
        }
        ((TextView) findViewById(R.id.phone_number)).setText(resp.getPhone());
    }

    private void initNotificationSwitch() {
        int notificationPreference = sharedPreferences.getInt("notification_switch_1", 0);
        // 0 means no stored choice, so the system permission decides. 1 shows on and -1 shows off,
        // e.g. -1 stays off even with permission granted.
        boolean initialSwitchState = notificationPreference == 0 ? hasNotificationPermission() : (notificationPreference == 1);
        notificationSwitch.setChecked(initialSwitchState);
        switchOpenOrCloseUI(notificationSwitch, initialSwitchState);
    }

    /**
     * Both the thumb and the track are tinted with MULTIPLY, so the colour resources scale the
     * drawables' own colours rather than replacing them.
     */
    private void switchOpenOrCloseUI(Switch notificationSwitch, boolean b) {
        if (b) {
            Drawable drawable = notificationSwitch.getThumbDrawable();
            drawable.setColorFilter(getResources().getColor(R.color.switch_thumb_state), PorterDuff.Mode.MULTIPLY);
            Drawable trackDrawable = notificationSwitch.getTrackDrawable();
            trackDrawable.setColorFilter(getResources().getColor(R.color.switch_track_state), PorterDuff.Mode.MULTIPLY);

        } else {
            Drawable drawable = notificationSwitch.getThumbDrawable();
            drawable.setColorFilter(getResources().getColor(R.color.switch_thumb_close_state), PorterDuff.Mode.MULTIPLY);
            Drawable trackDrawable = notificationSwitch.getTrackDrawable();
            trackDrawable.setColorFilter(getResources().getColor(R.color.switch_track_close_state), PorterDuff.Mode.MULTIPLY);

        }
    }

    /**
     * 检查是否已授予通知权限
     */
    private boolean hasNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }
        return true; // Android 12 及以下版本默认拥有通知权限
    }

    /**
     * 检查是否已授予通知权限，如果没有则请求
     */
    private void checkAndRequestNotificationPermission() {
        // Below API 33 nothing is requested. On API 33 and up the request only happens when the
        // permission is not already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int hasNotificationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);

            if (hasNotificationPermission != PackageManager.PERMISSION_GRANTED) {
                // 先给出提示，解释为什么需要权限
                Toast.makeText(this, "为获取视频分析、上传等进度，请授予通知权限", Toast.LENGTH_LONG).show();
                // 申请权限，requestCode用于在回调中识别请求
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        1001); // 1001是自定义的请求码
            }
        }
        // Android 12及以下版本通知权限默认开启，无需申请
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1001) { // 这里的1001对应上面申请时的requestCode
            // An empty grantResults, as when the request is interrupted, counts as a denial and
            // shows the settings dialog.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "通知权限获取成功", Toast.LENGTH_SHORT).show();
            } else {
                showPermissionDeniedDialog();
            }
        }
    }

    /**
     * The handler only tells the buttons apart by isPositiveButton: the positive one opens the
     * app's system settings, and any other re-syncs the switch.
     */
    private void showPermissionDeniedDialog() {
        List<SafeDialogFragment.DialogButton> buttons = Arrays.asList(
                new SafeDialogFragment.DialogButton("取消"),
                new SafeDialogFragment.DialogButton("去设置", getResources().getColor(android.R.color.holo_red_dark), true)
        );

        SafeDialogFragment dialog = SafeDialogFragment.newInstance(
                "通知权限申请失败",
                "通知权限申请失败，请前往到系统设置中手动授权开通。",
                buttons,
                this::handlePermissionDeniedConfirm
        );

        SafeDialogFragment.showSafe(this, dialog, "permission_denied");
    }

    /**
     * openAppSettings acts only on the positive button. The other button just closes the dialog,
     * leaving the -1 already saved.
     */
    private void showDisableNotificationDialog() {
        List<SafeDialogFragment.DialogButton> buttons = Arrays.asList(
                new SafeDialogFragment.DialogButton("仅在应用内关闭"),
                new SafeDialogFragment.DialogButton("去设置", getResources().getColor(android.R.color.holo_red_dark), true)
        );

        SafeDialogFragment dialog = SafeDialogFragment.newInstance(
                "关闭通知",
                "您已关闭通知功能。如需彻底禁止通知权限，请到系统设置中手动关闭。",
                buttons,
                this::openAppSettings
        );

        SafeDialogFragment.showSafe(this, dialog, "disable_notification");
    }

    public void initNavigate() {
        BottomNavigationView bottomNav = findViewById(R.id.bottom_navigation);

        // This screen is the profile tab, so that item is marked selected before the listener is
        // attached.
        bottomNav.getMenu().findItem(R.id.navigation_profile).setChecked(true);

        bottomNav.setOnItemSelectedListener(this::onNavigationItemSelected);
    }

    /**
     * 底部导航切换，当前页为个人页
     */
    boolean onNavigationItemSelected(MenuItem item) {
        // Home and record start their activity, finish this one and suppress the transition
        // animation. Profile returns true to keep the selection, and any other id returns false.
        int itemId = item.getItemId();
        if (itemId == R.id.navigation_home) {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
            overridePendingTransition(0, 0);
            return true;
        }
        if (itemId == R.id.navigation_record) {
            startActivity(new Intent(this, RecordActivity.class));
            finish();
            overridePendingTransition(0, 0);
            return true;
        }
        return itemId == R.id.navigation_profile;
    }

    void copyWechatNumber(String wechatNumber, DialogInterface dialog, int which) {
        // The number goes to the system clipboard as plain text labelled "wechat". dialog and
        // which only match the button-callback shape.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("wechat", wechatNumber);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, "复制成功", Toast.LENGTH_SHORT).show();
    }

    /**
     * 从服务器获取小红书账号信息并处理结果
     */
    void fetchXhsResource(View v) {
        // The resource stored under key "xhs" is fetched asynchronously and its value is passed as
        // a URL to openXiaohongshuUserProfile.
        ResourcesApiUtil.getResource(this, "xhs", this::openXiaohongshuUserProfile);
    }

    /**
     * 打开微信群功能
     */
    void openWechatGroup(View v) {
        // The value fetched under key "wechat" is handed to showWechatQRCode, which puts it in a
        // copyable dialog.
        ResourcesApiUtil.getResource(this, "wechat", this::showWechatQRCode);
    }

    /**
     * 跳转到个人资料页面
     */
    void openPersonalProfile(View v) {
        startActivity(new Intent(this, PersonalProfileActivity.class));

    }

    /**
     * 跳转到权限设置页面
     */
    void openPermissionSettings(View v) {
        startActivity(new Intent(this, PermissionSettingsActivity.class));
    }

    /**
     * 跳转到订单列表
     */
    void openOrderTable(View v) {
        Intent intent = new Intent(this, OrderTableActivity.class);
        // The "title" extra carries the heading the target screen shows. openMemberPrivilege uses
        // the same key.
        intent.putExtra("title", "订单列表");
        startActivity(intent);
    }

    void openMemberPrivilege(View v) {
        Intent intent = new Intent(this, MemberPrivilegeDetailTableActivity.class);
        intent.putExtra("title", "权益明细");
        startActivity(intent);
    }

    /**
     * 跳转到关于页面
     */
    void openAbout(View v) {
        startActivity(new Intent(this, AboutActivity.class));
    }

    /**
     * 显示退出确认对话框
     */
    void showLogoutConfirm(View v) {
        List<SafeDialogFragment.DialogButton> buttons = Arrays.asList(
                new SafeDialogFragment.DialogButton("取消"),
                new SafeDialogFragment.DialogButton("确认", getResources().getColor(android.R.color.holo_red_dark), true)
        );

        SafeDialogFragment dialog = SafeDialogFragment.newInstance(
                "确认退出",
                "您确定要退出登录吗？",
                buttons,
                this::handleLogoutConfirm
        );

        SafeDialogFragment.showSafe(this,dialog, "logout_confirm");
    }

    /**
     * The view's layout params must be MarginLayoutParams, otherwise the cast throws. A null view
     * is ignored.
     */
    private void applyTopMargin(View view, int topMargin) {
        if (view == null) {
            return;
        }
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams.topMargin = topMargin;
        view.setLayoutParams(layoutParams);
    }

    WindowInsetsCompat applyWindowInsets(View v, View view, WindowInsetsCompat insets) {

        // getInsets takes a bitmask of inset types and returns their combined insets. Only the top
        // value is used, as the root's top margin.
        Insets i = insets.getInsets(519);
        applyTopMargin(v, i.top);
        return insets;
    }

    /**
     * 在Activity中显示微信群二维码对话框
     */
    void showWechatQRCode(String wechatNumber) {
        showQRCodeDialog("复制微信并添加客服", wechatNumber);
    }

    /**
     * 在Activity中显示二维码对话框
     */
    private void showQRCodeDialog(String title, String identifier) {
        // 检查Activity是否可用
        if (isFinishing() || isDestroyed()) {
            return; // Activity不可用，直接返回
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Inflating with a null parent means the root's layout params come from the dialog that
        // hosts the view.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_qrcode, null);

        TextView tvWechat = dialogView.findViewById(R.id.tv_wechat);

        // 设置微信提示文字
        String tip = "示例应用的官方微信号:" + identifier + "，点击复制按钮，一键复制，然后在微信中搜索添加好友，加入我们的微信用户群";
        tvWechat.setText(tip);

        // 设置内容、标题和复制按钮
        builder.setView(dialogView)
                .setTitle(title)
                .setPositiveButton("一键复制", (dialog, which) -> copyWechatNumber(identifier, dialog, which));

        // 显示对话框前再次检查Activity状态
        if (!isFinishing() && !isDestroyed()) {
            builder.create().show();
        }
    }

    /**
     * 显示小红书未安装对话框
     */
    private void showXhsNotInstalledDialog() {
        List<SafeDialogFragment.DialogButton> buttons = Arrays.asList(
                new SafeDialogFragment.DialogButton("我知道了", getResources().getColor(android.R.color.holo_red_dark), true)
        );

        SafeDialogFragment dialog = SafeDialogFragment.newInstance(
                "您还未安装小红书",
                "请先安装小红书应用",
                buttons,
                SettingsActivity::confirmXhsNotInstalled
        );

        SafeDialogFragment.showSafe(this, dialog, "xhs_not_installed");
    }

    /**
     * 导航到登录页面
     */
    private void navigateToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TASK with NEW_TASK empties the back stack, so Back from login cannot return to
        // this or any earlier screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private String getVersionName() {
        try {
            // 获取包管理器实例
            PackageManager packageManager = getPackageManager();
            // 获取当前APP的包信息（0表示不获取额外信息）
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            // 获取版本名称
            String versionName = packageInfo.versionName;
            long versionCode = packageInfo.getLongVersionCode();
            return versionName + "." + versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 找不到包名时抛出异常
            e.printStackTrace();
            // Also used when the package lookup fails, giving the label "版本 1.0".
            return "1.0"; // 返回默认值
        }
    }

    /**
     * 打开小红书用户界面
     */
    void openXiaohongshuUserProfile(String url) {
        try {
            // 创建隐式 Intent 来打开用户个人资料

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Any exception from parsing or starting the view intent, such as no app handling the
            // URL, falls through to the not-installed dialog.
            startActivity(intent);
        } catch (Exception e) {
            Logger.e("Xiaohongshu", "Failed to open Xiaohongshu user profile", e);
            // 如果打开失败（可能未安装小红书），显示对话框
            showXhsNotInstalledDialog();
        }
    }

    void openAppSettings(SafeDialogFragment.DialogButton button) {
        // Opens this app's details page in system settings. Other buttons do nothing.
        if (button.isPositiveButton) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        }
    }

    void handleLogoutConfirm(SafeDialogFragment.DialogButton button) {
        if (button.isPositiveButton) {
            performLogout();
        }
    }

    void handlePermissionDeniedConfirm(SafeDialogFragment.DialogButton button) {
        if (button.isPositiveButton) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        } else {
            // Re-applies the stored preference and its colours with the listener guarded. The flag
            // is cleared afterwards whether or not setChecked actually fired the listener.
            ignoreChange = true;
            initNotificationSwitch();
            ignoreChange = false;
        }
    }

    static void confirmXhsNotInstalled(SafeDialogFragment.DialogButton button) {
        // no op
    }

    private void performLogout() {
        // The token is read before anything is cleared, so that an empty token can skip the server
        // call.
        String token = ((SharedPreferences) AppHelper.getInstance().target).getString("tennis_token_release", null);

        // 1. 立即清除本地缓存
        UserCache.cachedUser = null;
        UserCache.cachedMember = null;
        // Resetting the time to 0 along with the cached objects means the next fetchUserProfile
        // finds nothing it can reuse.
        UserCache.cachedUserTime = 0L;

        // With no token there is nothing to revoke remotely, so the user goes straight to login.
        if (token == null || token.isEmpty()) {
            navigateToLogin();
            return;
        }

        // 2. The local token is cleared once the server has answered, so the logout request still
        // carries it. Both success and failure clear it and go to login, so the user is logged out
        // locally whatever the server answers.
        serverApi.logout().enqueue(new Callback<BaseResult<Boolean>>() {
            @Override
            public void onResponse(Call<BaseResult<Boolean>> call, Response<BaseResult<Boolean>> response) {
                AppHelper.getInstance().clearTokens();
                navigateToLogin();
            }

            @Override
            public void onFailure(Call<BaseResult<Boolean>> call, Throwable t) {
                AppHelper.getInstance().clearTokens();
                navigateToLogin();
            }
        });
    }
}
