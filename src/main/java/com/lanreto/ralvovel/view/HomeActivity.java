/*
 * Home screen that lists the user's video records in a paged RecyclerView. At creation it also
 * wires the bottom navigation, loads OpenCV, logs a usage event once per day, checks for an app
 * update, starts the tracker model in the background and sends users with no profile to login.
 * Records load through loadRecords, which is called by the initial load, by the scroll listener
 * near the list end, by the adapter's callback and by onResume when a global refresh flag is set.
 * The fields page, isLoading and hasMore coordinate these calls. isLoading blocks overlapping
 * requests, hasMore stops scroll-triggered loading, and page advances after each successful page.
 */
package com.lanreto.ralvovel.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.TennisApp;
import com.lanreto.ralvovel.api.RetrofitClient;
import com.lanreto.ralvovel.api.ServerApi;
import com.lanreto.ralvovel.api.req.EventLog;
import com.lanreto.ralvovel.api.resp.BaseResult;
import com.lanreto.ralvovel.api.resp.PageResult;
import com.lanreto.ralvovel.api.resp.VideoResp;
import com.lanreto.ralvovel.traker.TrackerTennis;
import com.lanreto.ralvovel.utils.DownloadApkUtil;
import com.lanreto.ralvovel.utils.EventLogUtil;
import com.lanreto.ralvovel.utils.Logger;
import com.lanreto.ralvovel.utils.ResourcesApiUtil;
import com.lanreto.ralvovel.utils.SafeDialogFragment;
import com.lanreto.ralvovel.utils.VersionCompare;

import org.opencv.android.OpenCVLoader;

import app.session.AppHelper;
import app.session.UserCache;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeActivity extends AppCompatActivity {

    private final String TAG = "HomeActivity";
    /**
     * Preferences key holding the yyyy-MM-dd date of the last logged ACTIVE event.
     */
    private static final String LAST_LOGGED_DATE = "last_logged_date";

    private ServerApi api;

    private RecordAdapter adapter;

    /**
     * Next page number to request. It starts at 1, is reset to 1 on refresh and is incremented
     * after each successful page.
     */
    private int page = 1;
    /**
     * True while a records request is in flight. Both loadRecords and the scroll listener check
     * it.
     */
    private boolean isLoading = false;
    /**
     * Becomes false when a page comes back shorter than PAGE_SIZE or a request fails. This stops
     * further loads from scrolling.
     */
    private boolean hasMore = true;
    private final int PAGE_SIZE = 20;

    RecyclerView rvMain;
    SafeDialogFragment updateDialog;
    DownloadApkUtil downloadApkUtil;

    private void applyBottomMargin(View target, int bottomInset) {
        if(target == null){
            return;
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) target.getLayoutParams();
        params.bottomMargin = params.bottomMargin;
        target.setLayoutParams(params);
    }
    /**
     * Precondition: the view's layout params must be MarginLayoutParams, or the cast throws
     * ClassCastException. Only null views are skipped.
     */
    private void applyTopMargin(View target, int topMargin) {
        if(target == null){
            return;
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) target.getLayoutParams();
        params.topMargin = topMargin;
        target.setLayoutParams(params);
    }
    /**
     * A missing key reads as "". That, or any stored date that differs from today's local date,
     * logs one event with the OS release, brand, model, SDK level and app version. The date is
     * then stored, so later calls on the same day do nothing.
     */
    private void checkAndLogDailyUsage() {
        SharedPreferences prefs = (SharedPreferences) AppHelper.getInstance().preferences;
        String lastLoggedDate = prefs.getString(LAST_LOGGED_DATE, "");

        String todayDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(new Date());
        if(!todayDate.equals(lastLoggedDate)) {
            EventLog log = new EventLog("ACTIVE",
                    "系统版本: " + Build.VERSION.RELEASE,
                    Build.BRAND,
                    Build.MODEL,
                    "SDK:" + Build.VERSION.SDK_INT,
                    TennisApp.version);
            EventLogUtil.log(log);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(LAST_LOGGED_DATE, todayDate);
            editor.apply();
        }
    }
    /**
     * Looks up the latest_version resource and hands its value to the callback. The callback
     * decides whether that value counts as newer.
     */
    private void checkForUpdates(Consumer<String> onUpdateAvailable) {
        ResourcesApiUtil.getResource(this, "latest_version", value -> onUpdateAvailable.accept(value));
    }
    /**
     * Clearing the reference lets a later showUpdateDialog build a new dialog.
     */
    private void closeUpgradeDialog() {
        if (updateDialog != null) {
            updateDialog.dismiss();
            updateDialog = null;
        }
    }
    /**
     * Falls back to version code 1 when the package info cannot be found.
     */
    private long getVersionCode() {
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            return info.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 1L;
    }
    /**
     * Falls back to "1.0.0" when the package info cannot be found.
     */
    private String getVersionName() {
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "1.0.0";
    }
    private void initOpenCV() {
        if (OpenCVLoader.initDebug()) {
            Logger.i(TAG, "OpenCV loaded");
        } else {
            Logger.i(TAG, "OpenCV not loaded");
        }
    }
    /**
     * A refresh restarts at page 1 and replaces the adapter data. Otherwise the response is
     * appended. With PAGE_SIZE 20, a full page of 20 keeps hasMore true and moves page from 1 to
     * 2. A page of 13 sets hasMore to false.
     */
    private void loadRecords(boolean refresh) {
        if (isLoading) {
            return; // 避免并发重复加载
        }

        isLoading = true;
        adapter.setLoading(true);

        if (refresh) {
            page = 1; // 下拉刷新或首次加载时重置
        }

        api.getVideoRecords(page, PAGE_SIZE).enqueue(new Callback<BaseResult<PageResult<VideoResp>>>() {
            @Override
            public void onResponse(Call<BaseResult<PageResult<VideoResp>>> call, Response<BaseResult<PageResult<VideoResp>>> response) {
                BaseResult<PageResult<VideoResp>> body = response.body();
                if (response.isSuccessful() && body != null) {
                    // isLoading is cleared on every response and failure path, so the next load
                    // can start.
                    isLoading = false;
                    if (body.ifSuccess()) {
                        PageResult<VideoResp> pageResult = body.getData();
                        if (refresh) {
                            adapter.setData(pageResult);
                        } else {
                            adapter.addData(pageResult);
                        }
                        // A page shorter than PAGE_SIZE is taken as the last page.
                        hasMore = pageResult.getData().size() >= PAGE_SIZE;
                        page++;
                    } else {
                        // A server-reported error leaves page and hasMore unchanged, so the same
                        // page is requested again on the next load.
                        Toast.makeText(HomeActivity.this, "请求异常：" + body.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    isLoading = false;
                    Toast.makeText(HomeActivity.this, "请求异常：" + response.code(), Toast.LENGTH_SHORT).show();
                }
                // Runs after both the success and the error branches and turns off the adapter's
                // loading state.
                adapter.setLoading(false); // 加载完成
            }

            @Override
            public void onFailure(Call<BaseResult<PageResult<VideoResp>>> call, Throwable t) {
                isLoading = false;
                // After a failure, scrolling no longer triggers loads until a later successful
                // response sets hasMore again.
                hasMore = false; // 可以在失败时停止加载
                adapter.setLoading(false);
                Toast.makeText(HomeActivity.this, "请求异常：" + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Chained lookups: latest_version, then a check against the version the user dismissed, then
     * upgrade_force_version, then upgrade_desc, then the dialog. Each lookup answers in a callback
     * that may arrive after the activity has finished. The lifecycle checks stop a dialog from
     * being built or shown on a dead activity.
     */
    private void showUpdateDialog(String downloadLink) {
        ResourcesApiUtil.getResource(this, "latest_version", latestVersion -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            SharedPreferences prefs = (SharedPreferences) AppHelper.getInstance().preferences;
            String dontShowVersion = prefs.getString("dont_show_update_version", null);
            // The value compared here is written when the user declines an optional update, so
            // declining hides the dialog until a newer latest_version appears.
            if (dontShowVersion != null && latestVersion.equals(dontShowVersion)) {
                return;
            }
            ResourcesApiUtil.getResource(this, "upgrade_force_version", forceVersion ->
                    ResourcesApiUtil.getResource(this, "upgrade_desc", desc -> {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        // 更新说明为字符串列表的 JSON
                        List<String> descList = new ArrayList<>();
                        // With no description, or one that is not a JSON array of strings, the
                        // dialog gets an empty list.
                        if (desc != null) {
                            try {
                                // A JsonParseException is only logged, so descList keeps the empty
                                // list it started with.
                                descList = new Gson().fromJson(desc, TypeToken.getParameterized(List.class, String.class).getType());
                            } catch (JsonParseException e) {
                                Logger.e(TAG, "Invalid upgrade_desc: " + e.getMessage());
                            }
                        }
                        String versionName = getVersionName();
                        // The force-version text is a comma-separated list matched exactly. For example,
                        // "1.2.0,1.3.0" forces an update for versionName "1.3.0".
                        boolean forceUpdate = VersionCompare.isForcedVersion(forceVersion, versionName);
                        // Accepting starts the APK download. Declining a forced update only shows
                        // a toast and leaves the dialog open. Declining an optional update stores
                        // the version so it is not offered again, then closes the dialog.
                        updateDialog = downloadApkUtil.createUpdateDialog(latestVersion, descList, forceUpdate, accepted -> {
                            if (accepted) {
                                DownloadApkUtil.downloadApk(this, downloadLink, latestVersion);
                                return;
                            }
                            if (forceUpdate) {
                                Toast.makeText(this, "请更新最新版本后再使用", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            prefs.edit().putString("dont_show_update_version", latestVersion).apply();
                            closeUpgradeDialog();
                            Toast.makeText(this, "取消更新，可在设置->关于页面手动更新", Toast.LENGTH_SHORT).show();
                        });
                        // Showing a fragment dialog after the state is saved throws
                        // IllegalStateException. The isStateSaved check avoids that, and the catch
                        // logs anything that still slips through.
                        if (!isFinishing() && !isDestroyed() && !getSupportFragmentManager().isStateSaved()) {
                            try {
                                updateDialog.show(getSupportFragmentManager(), "update_dialog");
                            } catch (IllegalStateException e) {
                                Logger.e(TAG, "Failed to show update dialog: " + e.getMessage());
                            }
                        }
                    }));
        });
    }
    /**
     * Marks Home as selected. The other two items start their activity, finish this one and turn
     * off the transition animation. Unknown ids return false, so the item is not shown as
     * selected.
     */
    public void initNavigate() {
        BottomNavigationView navView = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        MenuItem homeItem = navView.getMenu().findItem(R.id.navigation_home);
        homeItem.setChecked(true);
        navView.setOnItemSelectedListener((NavigationBarView.OnItemSelectedListener) (item -> {
            int id = item.getItemId();
            if (id == R.id.navigation_home) {
                return true;
            } else if (id == R.id.navigation_record) {
                startActivity(new Intent(HomeActivity.this, RecordActivity.class));
                finish();   // 关闭当前的 Activity
                overridePendingTransition(0, 0);
                return true;
            } else if (id == R.id.navigation_profile) {
                startActivity(new Intent(HomeActivity.this, SettingsActivity.class));
                finish();   // 关闭当前的 Activity
                overridePendingTransition(0, 0);
                return true;
            }
            return false;
        }));
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        initNavigate();

        api = RetrofitClient.getClient().create(ServerApi.class);

        downloadApkUtil = new DownloadApkUtil(this);

        initOpenCV();

        // 每天记录一次系统版本日志
        checkAndLogDailyUsage();

        rvMain = (RecyclerView) findViewById(R.id.rv_main);
        // The adapter receives loadRecords as its load callback, so it can trigger loads itself.
        adapter = new RecordAdapter(this::loadRecords, this);
        String versionName = getVersionName();
        long versionCode = getVersionCode();
        // The download link is only looked up when the latest version compares higher than this
        // build's name and code.
        checkForUpdates(latestVersion -> {
            if (VersionCompare.isLatestVersionHigher(versionName, latestVersion, versionCode)) {
                ResourcesApiUtil.getResource(this, "download_latest_link", downloadLink -> showUpdateDialog(downloadLink));
            }
        });

        rvMain.setAdapter(adapter);
        rvMain.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // Keeps up to 20 off-screen item views ready for reuse.
        rvMain.setItemViewCacheSize(20); // 增加视图缓存，默认为2
        rvMain.setDrawingCacheEnabled(true);
        rvMain.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        rvMain.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastVisible = lm.findLastVisibleItemPosition();
                int total = lm.getItemCount();
                // Loads the next page once the last visible position is within the final two
                // items. For example, with 20 items, last visible position 18 meets 18 >= 20 - 2
                // and triggers a load.
                if (!isLoading && hasMore && lastVisible >= total - 2) {
                    loadRecords(false); // 加载下一页
                }
            }
        });

        // First load with refresh, which starts from page 1.
        loadRecords(true);

        // TennisApp.loadModel marks model setup as running. It is set before the thread starts and
        // cleared when TrackerTennis.init returns, so another HomeActivity created meanwhile skips
        // starting a second setup.
        if (!TennisApp.loadModel) {
            synchronized (TennisApp.class) {
                TennisApp.loadModel = true;
                Thread thread = new Thread(() -> {
                    TrackerTennis.init(this, false, "gpu", false);
                    TennisApp.loadModel = false;
                }, "init-video-tracker-thread");
                thread.start();
            }
        }

        View root = findViewById(R.id.root_layout);
        // Gives the list a top margin equal to the top system bar inset, so the first record is
        // not drawn under the status bar.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            int bottom = systemBars.bottom;
            applyTopMargin(rvMain, systemBars.top);
            return insets;
        });

        // 未登录时跳转到登录页
        UserCache.fetchUserProfile(userProfileResp -> {
            if(userProfileResp == null){
                Intent intent = new Intent(this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }, this);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before reloading, so each time it is set triggers one refresh when
        // this screen resumes.
        if (TennisApp.refreshHome) {
            TennisApp.refreshHome = false;
            loadRecords(/* refresh: */ true);
        }
    }
}
