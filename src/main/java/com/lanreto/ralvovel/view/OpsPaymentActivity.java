/*
 * Loads payment records for one month, or for all months when no month is passed, and shows them
 * as cards in a swipe-to-refresh list built on the shared statistics layout. onCreate wires the
 * views and calls load, which cancels any call still in flight, shows a loading indicator and
 * enqueues the request. Its callback either renders the rows or sends the failure through
 * showError. hasData decides how loading and errors look: before the first success they use the
 * centre progress bar and the tappable error panel, and after it the swipe spinner and a toast.
 * Several static helpers take their views as arguments so StatisticsActivity can reuse them.
 */
package com.lanreto.ralvovel.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.api.RetrofitClient;
import com.lanreto.ralvovel.api.ServerApi;
import com.lanreto.ralvovel.api.resp.BaseResult;
import com.lanreto.ralvovel.api.resp.OpsPaymentResp;
import com.lanreto.ralvovel.utils.Logger;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Consumer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 收款明细：按月份 section 展示收款记录，item 依次为付款人、金额、联系方式、
 * 支付方式 · 类型 · 支付时间及备注。
 * 复用 activity_statistics 版式（仅标题与接口不同）。
 */
public class OpsPaymentActivity extends AppCompatActivity {
    private static final String TAG = "OpsPaymentActivity";
    /**
     * Intent key for the month string; when it is absent, month stays null and the screen lists
     * every month with a header per month.
     */
    public static final String EXTRA_MONTH = "month";

    /**
     * Null selects the all-months grouping in render and the generic title in monthTitle.
     */
    private String month;

    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout sections;
    private View errorPanel;
    private TextView tvError;
    private ProgressBar progress;

    private ServerApi api;
    private LayoutInflater inflater;
    /**
     * The call in flight, kept so a new load or onDestroy can cancel it; callbacks of a cancelled
     * call return before touching any view.
     */
    private Call<BaseResult<List<OpsPaymentResp>>> request;
    /**
     * Turns true after the first successful response and is never reset, so later refreshes keep
     * the old rows on screen and report errors as toasts.
     */
    private boolean hasData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics);

        api = RetrofitClient.getClient().create(ServerApi.class);
        inflater = LayoutInflater.from(this);
        month = getIntent().getStringExtra(EXTRA_MONTH);

        ((TextView) findViewById(R.id.tv_title)).setText(monthTitle(month));
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        // The generated-at line of the shared layout is not used on this screen.
        findViewById(R.id.tv_generated).setVisibility(View.GONE);

        swipeRefresh = findViewById(R.id.swipe_refresh);
        sections = findViewById(R.id.sections);
        errorPanel = findViewById(R.id.error_scroll);
        tvError = findViewById(R.id.tv_error);
        progress = findViewById(R.id.progress);

        swipeRefresh.setColorSchemeResources(R.color.colorPrimary);
        swipeRefresh.setOnRefreshListener(this::load);
        // Tapping the error panel repeats the same request.
        errorPanel.setOnClickListener(v -> load());

        applyInsets();
        load();
    }

    @Override
    public void onDestroy() {
        // Cancelling makes the pending callback see isCanceled and skip all view work on the
        // destroyed activity.
        if (request != null) {
            request.cancel();
        }
        super.onDestroy();
    }

    private void applyInsets() {
        View root = findViewById(R.id.root_layout);
        View content = findViewById(R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> applyInsetsFrom(content, v, insets));
        // Requesting a pass makes the listener run even if the window dispatched its insets before
        // the listener was set.
        ViewCompat.requestApplyInsets(root);
    }

    /**
     * Adapter matching the listener lambda's arguments; it passes only content on to the shared
     * static version.
     */
    WindowInsetsCompat applyInsetsFrom(View content, View root, WindowInsetsCompat insets) {
        return applyInsets(this, content, insets);
    }

    /** Also StatisticsActivity's, which shares the layout. */
    static WindowInsetsCompat applyInsets(Activity activity, View content, WindowInsetsCompat insets) {
        // 519：状态栏、导航栏、标题栏及系统浮层
        Insets bars = insets.getInsets(519);
        View titleBar = activity.findViewById(R.id.titleBar);
        // The title bar's layout params must be margin params or this cast throws; the top margin
        // moves the bar below the top inset.
        ViewGroup.MarginLayoutParams titleParams = (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
        titleParams.topMargin = bars.top;
        titleBar.setLayoutParams(titleParams);
        int pad = dp(activity, 12);
        // 12dp on every side, plus the bottom inset, so the last card can scroll clear of whatever
        // covers the bottom edge.
        content.setPadding(pad, pad, pad, bars.bottom + pad);
        return insets;
    }

    void load() {
        // Cancelling the older call first means only the newest request can render, even on a
        // quick double refresh.
        if (request != null) {
            request.cancel();
        }
        startLoading(hasData, errorPanel, swipeRefresh, progress);

        request = api.getOpsPayments(month);
        request.enqueue(new Callback<BaseResult<List<OpsPaymentResp>>>() {
            @Override
            public void onResponse(@NonNull Call<BaseResult<List<OpsPaymentResp>>> call,
                                   @NonNull Response<BaseResult<List<OpsPaymentResp>>> response) {
                // Retrofit on Android delivers this on the main thread; the guard stops a
                // cancelled or late response from touching the views of a closing activity.
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }
                stopLoading();
                BaseResult<List<OpsPaymentResp>> body = response.body();
                // Success needs all three: a 2xx HTTP status, a parsed body, and the body's own
                // success flag; anything else goes to showError.
                if (response.isSuccessful() && body != null && body.ifSuccess()) {
                    hasData = true;
                    render(body.getData());
                } else {
                    // For a non-2xx status Retrofit leaves body null, so message and code start as
                    // null and 0, and showError reads them from the error body.
                    showError(response, body == null ? null : body.getMsg(),
                            body == null ? 0 : body.getCode());
                }
            }

            @Override
            public void onFailure(@NonNull Call<BaseResult<List<OpsPaymentResp>>> call, @NonNull Throwable t) {
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }
                stopLoading();
                Logger.e(TAG, "收款明细请求失败", t);
                // Network failures skip showError, so they can never take the sign-out path.
                toastOrPanel("网络错误，请稍后重试");
            }
        });
    }

    private void render(List<OpsPaymentResp> items) {
        // Rows are rebuilt from scratch on each successful load.
        sections.removeAllViews();
        if (items == null || items.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("没有收款记录");
            empty.setTextColor(getColor(R.color.gray));
            empty.setTextSize(14f);
            sections.addView(empty);
            return;
        }

        String lastMonth = null;
        for (OpsPaymentResp item : items) {
            // Headers need items grouped by month: one is added whenever item.month differs from
            // the last header's month, so a month that comes back after another month gets a
            // second header. Items with a null month get no header and leave lastMonth as it was.
            if (month == null && item.month != null && !item.month.equals(lastMonth)) {
                // 全量模式按月分组做 section 标题（单月入口整段同一个月，标题已在顶部）
                lastMonth = item.month;
                TextView header = new TextView(this);
                header.setText(monthTitle(item.month));
                header.setTextSize(13f);
                header.setTextColor(0xFF222222);
                header.setPadding(dp(2), dp(12), 0, dp(4));
                sections.addView(header);
            }

            // Inflating against sections with attachToRoot false gives the row params of the
            // parent's type; they are replaced by p when the row is added.
            View row = inflater.inflate(R.layout.item_ops_detail_row, sections, false);
            TextView title = row.findViewById(R.id.tv_title);
            TextView trailing = row.findViewById(R.id.tv_trailing);
            TextView line2 = row.findViewById(R.id.tv_line2);
            TextView line3 = row.findViewById(R.id.tv_line3);

            title.setText(person(item));
            trailing.setText(formatMoney(item.amount));
            // Only negative amounts turn red; every row is freshly inflated, so other rows keep
            // the layout's own colour.
            if (item.amount < 0) {
                trailing.setTextColor(getColor(R.color.red));
            }
            line2.setText(contactLine(item));

            // Missing pay type, kind and time fall back to placeholders, e.g. both names null and
            // payTime 0 give "其他 · 支付 · --".
            StringBuilder line3Text = new StringBuilder()
                    .append(textOr(item.payTypeName, "其他")).append(" · ")
                    .append(textOr(item.kindName, "支付")).append(" · ")
                    .append(formatTime(item.payTime));
            // The record's title, when present, goes on its own line below the payment details.
            if (notEmpty(item.title)) {
                line3Text.append('\n').append(item.title);
            }
            line3.setText(line3Text);
            line3.setVisibility(View.VISIBLE);

            row.setBackgroundResource(R.drawable.statistics_card_background);
            // Each card fills the width, with an 8dp gap below and 12dp inner padding.
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            p.bottomMargin = dp(8);
            int pad = dp(12);
            row.setPadding(pad, pad, pad, pad);
            sections.addView(row, p);
        }
    }

    /** 手机号与邮箱以 · 连接，都没有时退回 userId。 */
    private String contactLine(OpsPaymentResp item) {
        // With both present this yields "phone · email"; with only an email it is just the email,
        // with no leading separator.
        StringBuilder contact = new StringBuilder();
        if (notEmpty(item.phone)) {
            contact.append(item.phone);
        }
        if (notEmpty(item.email)) {
            if (contact.length() > 0) {
                contact.append(" · ");
            }
            contact.append(item.email);
        }
        if (contact.length() == 0) {
            contact.append(textOr(item.userId, "无联系方式"));
        }
        return contact.toString();
    }

    /**
     * Picks the first non-empty of nickname, phone, email and userId, so a user with only an email
     * shows it both as the title and on the contact line.
     */
    private String person(OpsPaymentResp item) {
        if (notEmpty(item.nickname)) {
            return item.nickname;
        }
        if (notEmpty(item.phone)) {
            return item.phone;
        }
        if (notEmpty(item.email)) {
            return item.email;
        }
        return textOr(item.userId, "未知用户");
    }

    private String monthTitle(String m) {
        // Characters 0–3 are taken as the year and 5–6 are parsed as an int, so a month part "03"
        // shows as 3; null or strings shorter than 7 give the generic title.
        if (notEmpty(m) && m.length() >= 7) {
            return m.substring(0, 4) + "年" + Integer.parseInt(m.substring(5, 7)) + "月收款";
        }
        return "收款明细";
    }

    /** 格式化为人民币金额，保留两位小数。 */
    static String formatMoney(double amount) {
        // Locale.US symbols fix the grouping comma and decimal dot whatever the device locale is.
        DecimalFormat fmt = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));
        // HALF_UP turns 0.125 into 0.13, where the default HALF_EVEN would give 0.12; the sign
        // lands after the symbol, e.g. -1234.5 becomes ¥-1,234.50.
        fmt.setRoundingMode(RoundingMode.HALF_UP);
        return "¥" + fmt.format(amount);
    }

    /** 支付时间戳按北京时间格式化。 */
    private String formatTime(long payTime) {
        // payTime is epoch milliseconds, as Date(long) expects; zero or negative means no time and
        // shows "--".
        if (payTime <= 0) {
            return "--";
        }
        DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        fmt.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return fmt.format(new Date(payTime));
    }

    static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    static String textOr(String s, String placeholder) {
        return notEmpty(s) ? s : placeholder;
    }

    private int dp(int value) {
        return dp(this, value);
    }

    static int dp(Context context, int value) {
        // Rounds to the nearest pixel, e.g. 12dp at density 2.75 is 33px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Hides the error panel and shows the centre progress bar, or the swipe spinner once there is
     * data. Also StatisticsActivity's.
     */
    static void startLoading(boolean hasData, View errorPanel, SwipeRefreshLayout swipeRefresh, ProgressBar progress) {
        errorPanel.setVisibility(View.GONE);
        if (hasData) {
            swipeRefresh.setRefreshing(true);
        } else {
            progress.setVisibility(View.VISIBLE);
        }
    }

    private void stopLoading() {
        stopLoading(progress, swipeRefresh);
    }

    static void stopLoading(ProgressBar progress, SwipeRefreshLayout swipeRefresh) {
        // Clears both indicators, whichever one startLoading showed.
        progress.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
    }

    private void toastOrPanel(String message) {
        toastOrPanel(this, hasData, tvError, errorPanel, message);
    }

    /** Also StatisticsActivity's, with its own views and state. */
    static void toastOrPanel(Activity activity, boolean hasData, TextView tvError, View errorPanel, String message) {
        // Once rows are shown, an error is a toast so they stay visible; before that the panel is
        // the only content, and in this activity tapping it calls load.
        if (hasData) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        } else {
            tvError.setText(message + "\n点击重试");
            errorPanel.setVisibility(View.VISIBLE);
        }
    }

    private void showError(Response<?> response, String message, int code) {
        // Passes this activity's toastOrPanel as the handler for every error other than sign-out.
        showError(this, response, message, code, this::toastOrPanel);
    }

    /** Also StatisticsActivity's; any error other than signed out goes to onOtherError. */
    static void showError(Activity activity, Response<?> response, String message, int code,
                          Consumer<String> onOtherError) {
        // Only non-2xx responses carry an error body; if its JSON parses as BaseResult, it
        // overrides code and, when non-empty, message.
        if (!response.isSuccessful()) {
            try {
                okhttp3.ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    // string() reads and consumes the body, so it is read only once here; any read
                    // or parse failure is logged and the earlier values stay.
                    BaseResult<?> err = new Gson().fromJson(errorBody.string(),
                            new TypeToken<BaseResult<Object>>() {
                            }.getType());
                    if (err != null) {
                        code = err.getCode();
                        if (notEmpty(err.getMsg())) {
                            message = err.getMsg();
                        }
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "解析错误响应失败", e);
            }
        }
        // Falls back to a generic text, so the toast or panel never shows an empty message.
        if (!notEmpty(message)) {
            message = "加载失败";
        }
        // Sign-out needs both the HTTP status and the result code to be 403, so a 403 code inside
        // a 2xx body, or a 403 status whose body gives another code, is handled as an ordinary
        // error.
        if (response.code() == 403 && code == 403) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            // The toast shows the server message, then the login screen opens and this activity
            // finishes.
            activity.startActivity(new Intent(activity, LoginActivity.class));
            activity.finish();
        } else {
            onOtherError.accept(message);
        }
    }
}
