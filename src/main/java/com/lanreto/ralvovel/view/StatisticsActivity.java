/*
 * Fetches the operations statistics and rebuilds a vertical list of cards and rows from the
 * response on each load. onCreate finds the views, wires the listeners and starts the first load.
 * load cancels any call still in flight, shows the loading state through the shared
 * OpsPaymentActivity helpers and enqueues a new call. Its callback ignores results for a cancelled
 * call or a closing screen, then either renders the data or reports the error. The request and
 * hasData fields are shared by load, the callbacks and onDestroy, and hasData decides between a
 * toast and the error panel.
 */
package com.lanreto.ralvovel.view;

import static com.lanreto.ralvovel.view.OpsPaymentActivity.dp;
import static com.lanreto.ralvovel.view.OpsPaymentActivity.formatMoney;
import static com.lanreto.ralvovel.view.OpsPaymentActivity.notEmpty;
import static com.lanreto.ralvovel.view.OpsPaymentActivity.textOr;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.api.RetrofitClient;
import com.lanreto.ralvovel.api.ServerApi;
import com.lanreto.ralvovel.api.resp.BaseResult;
import com.lanreto.ralvovel.api.resp.OpsStatisticsResp;
import com.lanreto.ralvovel.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 运营统计（管理员）：用户、会员、收入、视频与云存储概览。月份收入行打开该月收款明细，
 * 待处理反馈打开反馈列表。版式 activity_statistics 与收款明细、反馈列表共用，
 * 加载、出错、边距与格式化沿用 OpsPaymentActivity 的同名方法。
 */
public class StatisticsActivity extends AppCompatActivity {
    private static final String TAG = "StatisticsActivity";

    private SwipeRefreshLayout swipeRefresh;
    /**
     * render empties this container and refills it. Every card, header and detail row built here
     * is added to it, so it is the only place the statistics appear.
     */
    private LinearLayout sections;
    /**
     * Passed with hasData to the shared loading and error helpers, which choose between this panel
     * and a toast.
     */
    private View errorPanel;
    private TextView tvError;
    private TextView tvGenerated;
    private ProgressBar progress;

    /**
     * Created once in onCreate, before the first load, which needs it.
     */
    private ServerApi api;
    /**
     * Used by metric, compare and detailRow to inflate their item layouts.
     */
    private LayoutInflater inflater;
    /**
     * The latest call, kept so that a newer load or onDestroy can cancel it. It is not cleared
     * when the call completes.
     */
    private Call<BaseResult<OpsStatisticsResp>> request;
    /**
     * True after the first successful load: reloads then use the swipe spinner and errors a toast,
     * so the figures stay visible.
     */
    private boolean hasData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or those lookups find nothing.
        setContentView(R.layout.activity_statistics);

        api = RetrofitClient.getClient().create(ServerApi.class);
        inflater = LayoutInflater.from(this);

        ((TextView) findViewById(R.id.tv_title)).setText("运营统计");
        findViewById(R.id.btn_back).setOnClickListener(new StatisticsClickListener(this, 0));

        swipeRefresh = findViewById(R.id.swipe_refresh);
        sections = findViewById(R.id.sections);
        errorPanel = findViewById(R.id.error_scroll);
        tvError = findViewById(R.id.tv_error);
        tvGenerated = findViewById(R.id.tv_generated);
        progress = findViewById(R.id.progress);

        swipeRefresh.setColorSchemeResources(R.color.colorPrimary);
        // One object serves as both the swipe refresh listener and the window insets listener
        // (attached to root below).
        StatisticsInsetsListener listener = new StatisticsInsetsListener(this);
        swipeRefresh.setOnRefreshListener(listener);
        // Tapping the error panel retries; tapping the generation time refreshes.
        errorPanel.setOnClickListener(new StatisticsClickListener(this, 1));
        tvGenerated.setOnClickListener(new StatisticsClickListener(this, 2));

        View root = findViewById(R.id.root_layout);
        ViewCompat.setOnApplyWindowInsetsListener(root, listener);
        // Asks for insets to be dispatched again so the listener set just above receives them.
        ViewCompat.requestApplyInsets(root);
        // Runs last because startLoading and the callbacks use the views found above.
        load();
    }

    @Override
    public void onDestroy() {
        // Cancelling marks the call as cancelled, so its callback returns early instead of
        // touching a destroyed screen.
        if (request != null) {
            request.cancel();
        }
        super.onDestroy();
    }

    // Static entry points used by the listener classes.
    static void closeFromClick(StatisticsActivity activity, View view) {
        activity.finish();
    }

    static void reloadOnErrorTap(StatisticsActivity activity, View view) {
        activity.load();
    }

    static void reloadFromClick(StatisticsActivity activity, View view) {
        activity.load();
    }

    static void openFeedback(StatisticsActivity activity, View view) {
        activity.startActivity(new Intent(activity, OpsFeedbackActivity.class));
    }

    static void loadData(StatisticsActivity activity) {
        activity.load();
    }

    /** A null month opens the payments of every month. */
    static void onStatisticsClick(StatisticsActivity activity, String month, View view) {
        // The month, or null, is passed as the EXTRA_MONTH extra of the payment screen.
        activity.startActivity(new Intent(activity, OpsPaymentActivity.class).putExtra(OpsPaymentActivity.EXTRA_MONTH, month));
    }

    /** The title bar takes the top inset; the content keeps 12dp padding plus the bottom inset. */
    static WindowInsetsCompat onApplyWindowInsets(StatisticsActivity activity, View view, WindowInsetsCompat insets) {
        // Delegates to the shared helper with this screen's content view and returns the insets it
        // produces.
        return OpsPaymentActivity.applyInsets(activity, activity.findViewById(R.id.content), insets);
    }

    private void load() {
        // A newer load replaces an older one; the older callback sees isCanceled() and drops out.
        if (request != null) {
            request.cancel();
        }
        // hasData tells the helper whether this is the first load (full progress) or a reload
        // (swipe spinner).
        OpsPaymentActivity.startLoading(hasData, errorPanel, swipeRefresh, progress);

        // Stored before enqueue so that a later load or onDestroy can cancel this exact call.
        request = api.getOpsStatistics();
        request.enqueue(new Callback<BaseResult<OpsStatisticsResp>>() {
            @Override
            public void onResponse(@NonNull Call<BaseResult<OpsStatisticsResp>> call,
                                   @NonNull Response<BaseResult<OpsStatisticsResp>> response) {
                // The call passed in is the one this callback was enqueued with, so a superseded
                // load sees isCanceled() even though request now holds a newer call.
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }
                // Stops the spinner before branching, so it stops on success and on every error
                // path.
                stopLoading();
                BaseResult<OpsStatisticsResp> body = response.body();
                // All four checks must pass. An HTTP 200 whose body reports failure, or whose data
                // is null, still goes to showError.
                if (response.isSuccessful() && body != null && body.ifSuccess() && body.getData() != null) {
                    // Set before render so any later error is shown as a toast over the figures
                    // rather than replacing them.
                    hasData = true;
                    render(body.getData());
                } else {
                    // HTTP 403 with code 403 (signed out) opens login and closes this screen.
                    OpsPaymentActivity.showError(StatisticsActivity.this, response, body == null ? null : body.getMsg(),
                            body == null ? 0 : body.getCode(), StatisticsActivity.this::toastOrPanel);
                }
            }

            @Override
            public void onFailure(@NonNull Call<BaseResult<OpsStatisticsResp>> call, @NonNull Throwable t) {
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }
                // Network or parsing failures end here. The cause is logged and the user sees one
                // generic message.
                stopLoading();
                Logger.e(TAG, "运营统计请求失败", t);
                toastOrPanel("网络错误，请稍后重试");
            }
        });
    }

    private void render(OpsStatisticsResp data) {
        // Clearing first keeps a reload from appending a second copy of every section.
        sections.removeAllViews();
        tvGenerated.setText("数据生成于 " + formatTime(data.generatedAt, data.timezone) + "（点击刷新）");

        // The pending-feedback card is always first and always present, even when every other
        // section is null.
        View feedback = metric("待处理反馈", String.valueOf(data.pendingFeedbackCount), "点击查看并处理");
        feedback.setOnClickListener(new StatisticsClickListener(this, 3));
        sections.addView(card(feedback));

        // A null section (user, member, income or video) is skipped entirely, header included.
        if (data.user != null) {
            LinearLayout users = card(header("用户"));
            users.addView(metric("总用户", String.valueOf(data.user.total), null));
            users.addView(metric("今日新增", String.valueOf(data.user.todayNew), null));
            users.addView(metric("本月新增", String.valueOf(data.user.currentMonthNew), null));
            if (data.user.platforms != null) {
                for (OpsStatisticsResp.PlatformStats p : data.user.platforms) {
                    // The label falls back to the raw platform when platformName is empty. The
                    // subtitle shows today's and this month's new users.
                    users.addView(metric(textOr(p.platformName, p.platform) + "用户", String.valueOf(p.total),
                            "今日 +" + p.todayNew + " · 本月 +" + p.currentMonthNew));
                }
            }
            sections.addView(users);
        }

        if (data.member != null) {
            LinearLayout members = card(header("会员"));
            members.addView(metric("有效会员", String.valueOf(data.member.activeMember),
                    "Pro " + data.member.activePro + " · 创始 " + data.member.activeFounder));
            members.addView(metric("iOS / 其他平台", data.member.activeIos + " / " + data.member.activeNonIos, null));
            members.addView(metric("7天内到期", String.valueOf(data.member.expiringWithin7Days), null));
            members.addView(metric("30天内到期", String.valueOf(data.member.expiringWithin30Days), null));
            sections.addView(members);
        }

        if (data.income != null) {
            LinearLayout income = card(header("收入"));
            OpsStatisticsResp.MonthIncome current = data.income.currentMonth;
            // Picks the latest listed month before the current one, which is not necessarily the
            // first or second entry of the list.
            OpsStatisticsResp.MonthIncome last = previousMonth(data.income);
            // The comparison rows need a current month. Without one the income card still appears,
            // holding only its header. A missing previous month shows "--" in the last column.
            if (current != null) {
                income.addView(compare("", "本月", "上月"));
                income.addView(compare("收入", formatMoney(current.amount), last == null ? "--" : formatMoney(last.amount)));
                income.addView(compare("订单数", String.valueOf(current.orderCount), last == null ? "--" : String.valueOf(last.orderCount)));
                income.addView(compare("付费用户", String.valueOf(current.userCount), last == null ? "--" : String.valueOf(last.userCount)));
            }
            sections.addView(income);
            // Month rows are added straight to sections, below the income card and not inside it,
            // each with its own bottom margin.
            if (data.income.months != null) {
                for (OpsStatisticsResp.MonthIncome m : data.income.months) {
                    View row = detailRow(m.month, formatMoney(m.amount),
                            "订单 " + m.orderCount + " · 付费用户 " + m.userCount + " · 退款 " + formatMoney(m.refundAmount),
                            channels(m));
                    // Each month row carries its own month string, so a tap opens the payments of
                    // that month.
                    row.setOnClickListener(new MultiClickListener(6, this, m.month));
                    sections.addView(row, rowParams());
                }
            }
            // Added whenever income exists, even with no months. Its null month opens the payments
            // of every month.
            View all = detailRow("全部收款明细", "查看", "按月份列出所有收款记录", null);
            all.setOnClickListener(new MultiClickListener(6, this, null));
            sections.addView(all, rowParams());
        }

        if (data.video != null) {
            // The header is added whenever the list is non-null, so an empty list still shows a
            // header with no rows under it.
            if (data.video.months != null) {
                sections.addView(header("视频"));
                for (OpsStatisticsResp.VideoMonth m : data.video.months) {
                    sections.addView(detailRow(m.month, "上传 " + m.uploadCount,
                            "上传用户 " + m.uploadUserCount + " · 完成 " + m.completedCount + " · 失败 " + m.failedCount
                                    + " · 取消 " + m.cancelledCount,
                            videoOthers(m)), rowParams());
                }
            }
            if (data.video.storageDays != null) {
                sections.addView(header("云存储"));
                for (OpsStatisticsResp.CloudStorageDay d : data.video.storageDays) {
                    sections.addView(detailRow(d.day, d.videoCount + " 个视频", "占用 " + formatSize(d.videoSize), null), rowParams());
                }
            }
        }
    }

    /** The month before the current one in the list, by monthStart. */
    private static OpsStatisticsResp.MonthIncome previousMonth(OpsStatisticsResp.IncomeStats income) {
        // Returns null when either value is missing or when no listed month starts earlier.
        if (income.currentMonth == null || income.months == null) {
            return null;
        }
        OpsStatisticsResp.MonthIncome last = null;
        for (OpsStatisticsResp.MonthIncome m : income.months) {
            // For example, with current monthStart 300 and months starting at 300, 100 and 200,
            // the entry 300 fails the first test, 100 is taken and then replaced by 200, so 200 is
            // returned.
            if (m.monthStart < income.currentMonth.monthStart && (last == null || m.monthStart > last.monthStart)) {
                last = m;
            }
        }
        return last;
    }

    private String channels(OpsStatisticsResp.MonthIncome m) {
        // Returning null makes detailRow leave the third line in its default state.
        if (m.channels == null || m.channels.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (OpsStatisticsResp.ChannelIncome c : m.channels) {
            if (sb.length() > 0) {
                sb.append(" · ");
            }
            // The name falls back first to payType, then to "其他". A channel reads like "name
            // 12.00（3单）", and channels are joined by " · ".
            sb.append(textOr(c.payTypeName, textOr(c.payType, "其他"))).append(' ').append(formatMoney(c.amount))
                    .append('（').append(c.orderCount).append("单）");
        }
        return sb.toString();
    }

    private String videoOthers(OpsStatisticsResp.VideoMonth m) {
        if (m.others == null || m.others.isEmpty()) {
            return null;
        }
        // The prefix uses otherCount as sent by the server. It is not computed from the entries
        // listed after it.
        StringBuilder sb = new StringBuilder("其他 " + m.otherCount + "：");
        for (int i = 0; i < m.others.size(); i++) {
            OpsStatisticsResp.StatusCount s = m.others.get(i);
            // No separator goes before the first entry. Each entry is its status name (or raw
            // status) and its count.
            sb.append(i == 0 ? "" : " · ").append(textOr(s.statusName, s.status)).append(' ').append(s.count);
        }
        return sb.toString();
    }

    /**
     * Builds a padded vertical card holding the given first view. Callers append further rows, and
     * the params set on the card are used when it is added to sections.
     */
    private LinearLayout card(View first) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.statistics_card_background);
        int pad = dp(this, 12);
        card.setPadding(pad, pad, pad, pad);
        card.setLayoutParams(rowParams());
        card.addView(first);
        return card;
    }

    private TextView header(String text) {
        TextView header = new TextView(this);
        header.setText(text);
        header.setTextSize(15f);
        header.setTextColor(0xFF222222);
        // Extra top padding separates a header from the view above it, whether inside a card or
        // directly in sections.
        header.setPadding(dp(this, 2), dp(this, 8), 0, dp(this, 4));
        return header;
    }

    private View metric(String label, String value, String subtitle) {
        // Inflated against sections only to get matching layout params, and not attached. The
        // caller decides the parent.
        View view = inflater.inflate(R.layout.item_ops_metric, sections, false);
        ((TextView) view.findViewById(R.id.tv_label)).setText(label);
        ((TextView) view.findViewById(R.id.tv_value)).setText(value);
        TextView sub = view.findViewById(R.id.tv_subtitle);
        // The subtitle is set and shown only when given. Otherwise its view keeps the visibility
        // from the layout.
        if (subtitle != null) {
            sub.setText(subtitle);
            sub.setVisibility(View.VISIBLE);
        }
        return view;
    }

    private View compare(String label, String current, String last) {
        View view = inflater.inflate(R.layout.item_ops_compare_row, sections, false);
        ((TextView) view.findViewById(R.id.tv_label)).setText(label);
        ((TextView) view.findViewById(R.id.tv_current)).setText(current);
        ((TextView) view.findViewById(R.id.tv_last)).setText(last);
        return view;
    }

    private View detailRow(String title, String trailing, String line2, String line3) {
        // Used for month, video and storage rows. line3 is optional and is handled like the metric
        // subtitle.
        View row = inflater.inflate(R.layout.item_ops_detail_row, sections, false);
        ((TextView) row.findViewById(R.id.tv_title)).setText(title);
        ((TextView) row.findViewById(R.id.tv_trailing)).setText(trailing);
        ((TextView) row.findViewById(R.id.tv_line2)).setText(line2);
        TextView l3 = row.findViewById(R.id.tv_line3);
        if (line3 != null) {
            l3.setText(line3);
            l3.setVisibility(View.VISIBLE);
        }
        row.setBackgroundResource(R.drawable.statistics_card_background);
        int pad = dp(this, 12);
        row.setPadding(pad, pad, pad, pad);
        return row;
    }

    /**
     * Returns a new instance per call, so each card and row gets its own params with the 8dp gap
     * below it.
     */
    private LinearLayout.LayoutParams rowParams() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        p.bottomMargin = dp(this, 8);
        return p;
    }

    private static String formatSize(long bytes) {
        // Anything under 1 MB is shown in KB, so 512 bytes gives "0.5 KB" and 1536 bytes gives
        // "1.5 KB". 1.5 GiB gives "1.50 GB".
        if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        }
        if (bytes < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024));
        }
        return String.format(Locale.US, "%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }

    /** Epoch milliseconds in the server's time zone (Asia/Shanghai when it names none). */
    private static String formatTime(long time, String timezone) {
        // Zero or a negative time means the server sent none, so "--" is shown.
        if (time <= 0) {
            return "--";
        }
        // A new formatter per call, since a SimpleDateFormat keeps mutable state and a time zone
        // set per call.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        // An unrecognised zone ID makes TimeZone.getTimeZone return GMT instead of failing.
        fmt.setTimeZone(TimeZone.getTimeZone(notEmpty(timezone) ? timezone : "Asia/Shanghai"));
        return fmt.format(new Date(time));
    }

    private void stopLoading() {
        // Delegates to the shared helper, which clears both the progress bar and the swipe
        // spinner.
        OpsPaymentActivity.stopLoading(progress, swipeRefresh);
    }

    private void toastOrPanel(String message) {
        // Passes the current hasData value, so the choice between toast and panel follows the most
        // recent successful load.
        OpsPaymentActivity.toastOrPanel(this, hasData, tvError, errorPanel, message);
    }
}
