/*
 * Shows the server's pending feedback entries as cards and lets the user copy, resolve or ignore
 * each one. onCreate wires the views and calls load, whose callback fills items and calls render,
 * which rebuilds every card from items. Resolve and ignore go through handle, which on success
 * removes the item from items and renders again. Error replies pass through showError, which sends
 * a 403 to LoginActivity and otherwise calls toastOrPanel, where hasData chooses between a toast
 * and the retry panel. onDestroy cancels the latest list call and the latest handle call.
 */
package com.lanreto.ralvovel.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.api.RetrofitClient;
import com.lanreto.ralvovel.api.ServerApi;
import com.lanreto.ralvovel.api.req.OpsFeedbackHandleReq;
import com.lanreto.ralvovel.api.resp.BaseResult;
import com.lanreto.ralvovel.api.resp.OpsFeedbackResp;
import com.lanreto.ralvovel.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OpsFeedbackActivity extends AppCompatActivity {
    private static final String TAG = "OpsFeedbackActivity";

    /**
     * Feedback entries in server order. A card's index is its position here at render time, and
     * handle relies on that to remove the right element.
     */
    private final List<OpsFeedbackResp> items = new ArrayList<>();

    private SwipeRefreshLayout swipeRefresh;

    /**
     * Container that render clears and refills with one card per item, or with a single
     * empty-state text.
     */
    private LinearLayout sections;

    /**
     * Error view that load hides at the start of each request and toastOrPanel shows only while
     * hasData is false.
     */
    private View errorPanel;

    private TextView tvError;

    private ProgressBar progress;

    private ServerApi api;

    /**
     * Holds only the most recently started list call from load. load and onDestroy cancel just
     * this one.
     */
    private Call<?> request;

    /**
     * Holds the most recently started call from handle. Only onDestroy cancels it.
     */
    private Call<?> handleRequest;

    /**
     * Set true after the first successful load and never cleared in this class. From then on
     * reloads use the swipe indicator and errors become toasts instead of the error panel.
     */
    private boolean hasData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the statistics screen layout, so views that this list does not fill, such as the
        // generated-time text, are hidden below.
        setContentView(R.layout.activity_statistics);
        // Each activity builds its own ServerApi from the shared Retrofit client, and both load
        // and handle use it.
        api = RetrofitClient.getClient().create(ServerApi.class);

        TextView title = findViewById(R.id.tv_title);
        title.setText("待处理反馈");

        findViewById(R.id.btn_back).setOnClickListener(new OpsFeedbackActionClickListener(this, 0));

        findViewById(R.id.tv_generated).setVisibility(View.GONE);

        swipeRefresh = findViewById(R.id.swipe_refresh);
        sections = findViewById(R.id.sections);
        errorPanel = findViewById(R.id.error_scroll);
        tvError = findViewById(R.id.tv_error);
        progress = findViewById(R.id.progress);

        swipeRefresh.setColorSchemeResources(R.color.colorPrimary);
        swipeRefresh.setOnRefreshListener(new ActivityCallback(this, 5));
        errorPanel.setOnClickListener(new OpsFeedbackActionClickListener(this, 1));

        applyInsets();
        load();
    }

    // Static entry points used by the listener classes.
    public static void onResolveClick(
            OpsFeedbackActivity activity,
            OpsFeedbackResp item,
            int index,
            LinearLayout buttons,
            View view
    ) {
        // The action string goes into OpsFeedbackHandleReq unchanged. handle also compares it with
        // RESOLVE to pick the success toast.
        activity.handle(item, index, "RESOLVE", buttons);
    }

    public static void onCopyClick(
            OpsFeedbackActivity activity,
            OpsFeedbackResp item,
            View view
    ) {
        activity.copy(item);
    }

    public static void onErrorPanelClick(
            OpsFeedbackActivity activity,
            View view
    ) {
        activity.load();
    }

    public static void onIgnoreClick(
            OpsFeedbackActivity activity,
            OpsFeedbackResp item,
            int index,
            LinearLayout buttons,
            View view
    ) {
        // Every action other than RESOLVE, this IGNORE included, gets the ignored toast on
        // success.
        activity.handle(item, index, "IGNORE", buttons);
    }

    public static void onBackClick(
            OpsFeedbackActivity activity,
            View view
    ) {
        activity.finish();
    }

    public static void refresh(OpsFeedbackActivity activity) {
        activity.load();
    }

    public static WindowInsetsCompat onApplyWindowInsets(
            OpsFeedbackActivity activity,
            View content,
            View root,
            WindowInsetsCompat insets
    ) {
        return activity.insetTitleAndPadding(content, root, insets);
    }

    private void applyInsets() {
        View root = findViewById(R.id.root_layout);
        View content = findViewById(R.id.content);

        // The listener is attached to root but pads content, a separate view looked up once here
        // and captured by the lambda.
        OnApplyWindowInsetsListener listener =
                (v, insets) -> onApplyWindowInsets(this, content, v, insets);

        ViewCompat.setOnApplyWindowInsetsListener(root, listener);
        // Asks for a fresh inset dispatch so the listener runs even if root has already received
        // its insets.
        ViewCompat.requestApplyInsets(root);
    }

    /**
     * Moves the title bar down by statusBar.top and pads content by 12dp on every side, plus
     * statusBar.bottom at the bottom. Example: at density 3 with bottom = 48, the bottom padding is 36 + 48
     * = 84px. The insets are returned as received.
     */
    private WindowInsetsCompat insetTitleAndPadding(
            View content,
            View root,
            WindowInsetsCompat insets
    ) {
        Insets statusBar =
                insets.getInsets(519);

        View titleBar = findViewById(R.id.titleBar);
        ViewGroup.MarginLayoutParams titleParams =
                (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();

        // Assigning instead of adding keeps the margin from growing when insets are dispatched
        // again, for example after a rotation.
        titleParams.topMargin = statusBar.top;
        titleBar.setLayoutParams(titleParams);

        int padding = dp(12);

        content.setPadding(
                padding,
                padding,
                padding,
                padding + statusBar.bottom
        );

        return insets;
    }

    private void load() {
        if (request != null) {
            // Cancelling the previous list call makes its callback return early on isCanceled, so
            // an older, slower response cannot overwrite a newer one.
            request.cancel();
        }

        errorPanel.setVisibility(View.GONE);

        // Once a list is on screen the swipe indicator is used so the cards stay visible. Before
        // that the progress bar is shown.
        if (hasData) {
            swipeRefresh.setRefreshing(true);
        } else {
            progress.setVisibility(View.VISIBLE);
        }

        Call<BaseResult<List<OpsFeedbackResp>>> feedbacksCall = api.getOpsFeedbacks();
        request = feedbacksCall;

        feedbacksCall.enqueue(
                new Callback<BaseResult<List<OpsFeedbackResp>>>() {
                    @Override
                    public void onResponse(
                            Call<BaseResult<List<OpsFeedbackResp>>> call,
                            Response<BaseResult<List<OpsFeedbackResp>>> response
                    ) {
                        // Ignores results from a replaced or cancelled call, or from an activity
                        // that is going away, so the views of a dead activity are not touched.
                        if (call.isCanceled() || isFinishing() || isDestroyed()) {
                            return;
                        }

                        // Loading UI is stopped before branching, so both the success path and the
                        // error path leave no spinner running.
                        stopLoading();

                        BaseResult<List<OpsFeedbackResp>> body =
                                response.body();

                        if (response.isSuccessful()
                                && body != null
                                && body.ifSuccess()) {
                            // Marks that a list has been shown, so later refresh errors become
                            // toasts and do not cover the list with the panel.
                            hasData = true;

                            items.clear();

                            // A null data field is treated as an empty list, which render shows as
                            // the empty-state text.
                            if (body.getData() != null) {
                                items.addAll(body.getData());
                            }

                            render();
                            return;
                        }

                        // Passes code 0 when there is no parsed body. showError then relies on the
                        // error body for the 403 check.
                        showError(
                                response,
                                body == null ? null : body.getMsg(),
                                body == null ? 0 : body.getCode()
                        );
                    }

                    @Override
                    public void onFailure(
                            Call<BaseResult<List<OpsFeedbackResp>>> call,
                            Throwable t
                    ) {
                        if (call.isCanceled() || isFinishing() || isDestroyed()) {
                            return;
                        }

                        stopLoading();

                        // onFailure covers transport problems such as no connection or a timeout,
                        // as well as failures while processing the response. All of them get the
                        // same network message.
                        Logger.e(TAG, "反馈列表请求失败", t);

                        showNetworkError();
                    }
                }
        );
    }

    private void render() {
        // Every card is rebuilt, so the index captured by each card's listeners always matches its
        // current position in items.
        sections.removeAllViews();

        if (items.isEmpty()) {
            TextView emptyView = new TextView(this);

            emptyView.setText("没有待处理反馈");
            emptyView.setTextColor(getColor(R.color.gray));
            emptyView.setTextSize(14);

            sections.addView(emptyView);
            return;
        }

        for (int i = 0; i < items.size(); i++) {
            OpsFeedbackResp item = items.get(i);
            sections.addView(feedbackCard(item, i));
        }
    }

    private View feedbackCard(
            OpsFeedbackResp item,
            int index
    ) {
        LinearLayout card = new LinearLayout(this);

        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.statistics_card_background);
        card.setPadding(dp(14), dp(14), dp(14), dp(14));

        LinearLayout.LayoutParams cardParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

        cardParams.bottomMargin = dp(12);
        card.setLayoutParams(cardParams);

        // The header line is bold and names the person through the nickname, phone, email and user
        // id fallback chain in person.
        card.addView(line("反馈人", person(item), true));
        card.addView(line("手机", textOr(item.phone, "无"), false));
        card.addView(line("邮箱", textOr(item.email, "无"), false));
        card.addView(line("用户ID", textOr(item.userId, "无"), false));
        card.addView(line("视频", videoText(item), false));
        card.addView(line("时间", formatTime(item.createTime), false));

        TextView content = new TextView(this);

        content.setText(textOr(item.content, "无内容"));
        content.setTextSize(15);
        content.setTextColor(0xFF222222);
        content.setLineSpacing(dp(2), 1.0f);

        LinearLayout.LayoutParams contentParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

        contentParams.topMargin = dp(8);
        card.addView(content, contentParams);

        // The buttons row is handed to each row listener so that handle can disable all three
        // buttons of this card while its request runs.
        LinearLayout buttons = new LinearLayout(this);

        buttons.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams buttonsParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

        buttonsParams.topMargin = dp(12);
        card.addView(buttons, buttonsParams);

        buttons.addView(
                actionButton(
                        "复制",
                        false,
                        new MultiClickListener(4, this, item)
                )
        );

        buttons.addView(
                actionButton(
                        "完成",
                        false,
                        new OpsFeedbackRowClickListener(
                                this,
                                item,
                                index,
                                buttons,
                                0
                        )
                )
        );

        buttons.addView(
                actionButton(
                        "忽略",
                        true,
                        new OpsFeedbackRowClickListener(
                                this,
                                item,
                                index,
                                buttons,
                                1
                        )
                )
        );

        return card;
    }

    private TextView actionButton(
            String text,
            boolean danger,
            View.OnClickListener listener
    ) {
        TextView view = new TextView(this);

        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(14);
        view.setTextColor(
                getColor(danger ? R.color.red : R.color.colorPrimary)
        );
        view.setBackgroundResource(R.drawable.statistics_card_background);
        view.setPadding(dp(8), dp(10), dp(8), dp(10));

        // Zero width with weight 1 makes the three buttons share the row equally, minus their 4dp
        // side margins.
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1.0f
                );

        params.leftMargin = dp(4);
        params.rightMargin = dp(4);

        view.setLayoutParams(params);
        view.setOnClickListener(listener);

        return view;
    }

    private void copy(OpsFeedbackResp item) {
        // Builds the same fields as the card, one label and value per line, with the content last
        // and no trailing newline.
        StringBuilder sb = new StringBuilder();

        sb.append("反馈人：").append(person(item)).append("\n");
        sb.append("手机：").append(textOr(item.phone, "无")).append("\n");
        sb.append("邮箱：").append(textOr(item.email, "无")).append("\n");
        sb.append("用户ID：").append(textOr(item.userId, "无")).append("\n");
        sb.append("视频：").append(videoText(item)).append("\n");
        sb.append("时间：").append(formatTime(item.createTime)).append("\n");
        sb.append("内容：").append(textOr(item.content, "无"));

        ClipboardManager manager =
                (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        // Setting the clip is skipped when the clipboard service is unavailable.
        if (manager != null) {
            manager.setPrimaryClip(
                    ClipData.newPlainText(
                            "feedback",
                            sb.toString()
                    )
            );
        }

        Toast.makeText(
                this,
                "已复制",
                Toast.LENGTH_SHORT
        ).show();
    }

    /**
     * Sends RESOLVE or IGNORE for one item. The row's buttons stay disabled until the call ends.
     * They are re-enabled only on failure, because on success the list is re-rendered. This call
     * is kept in handleRequest, so a load started later does not cancel it.
     */
    private void handle(
            OpsFeedbackResp item,
            int index,
            String action,
            LinearLayout buttons
    ) {
        // Disabling every child keeps a second tap from sending another request for the same item
        // while this one runs.
        for (int i = 0; i < buttons.getChildCount(); i++) {
            buttons.getChildAt(i).setEnabled(false);
        }

        Call<BaseResult<Boolean>> handleCall = api.handleOpsFeedback(
                new OpsFeedbackHandleReq(item.feedbackId, action)
        );
        handleRequest = handleCall;

        handleCall.enqueue(new Callback<BaseResult<Boolean>>() {
            @Override
            public void onResponse(
                    Call<BaseResult<Boolean>> call,
                    Response<BaseResult<Boolean>> response
            ) {
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                BaseResult<Boolean> body = response.body();

                if (response.isSuccessful()
                        && body != null
                        && body.ifSuccess()) {
                    // Removes by position only if index still points at the same feedbackId.
                    // Example: for an item with id 7 at index 2, index 2 is removed if
                    // items.get(2) still has id 7. Otherwise items.remove(item) removes the first
                    // element equal to item by its equals.
                    boolean removed = index >= 0
                            && index < items.size()
                            && item.feedbackId != null
                            && item.feedbackId.equals(
                            items.get(index).feedbackId
                    );

                    if (removed) {
                        items.remove(index);
                    } else {
                        items.remove(item);
                    }

                    Toast.makeText(
                            OpsFeedbackActivity.this,
                            "RESOLVE".equals(action) ? "已完成" : "已忽略",
                            Toast.LENGTH_SHORT
                    ).show();

                    render();
                    return;
                }

                enable(buttons);

                // Buttons exist only after a successful load, so hasData is true here. Errors
                // other than 403 are therefore toasts, never the panel.
                showError(
                        response,
                        body == null ? null : body.getMsg(),
                        body == null ? 0 : body.getCode()
                );
            }

            @Override
            public void onFailure(
                    Call<BaseResult<Boolean>> call,
                    Throwable t
            ) {
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                enable(buttons);

                Logger.e(TAG, "处理反馈失败", t);

                Toast.makeText(
                        OpsFeedbackActivity.this,
                        "网络错误，请稍后重试",
                        Toast.LENGTH_SHORT
                ).show();
            }
        });
    }

    private void showError(
            Response<?> response,
            String message,
            int code
    ) {
        // Starts from the message and code found in a parsed body. The error body below may
        // replace both.
        String finalMessage = message;
        int finalCode = code;

        // Retrofit leaves body null for non-2xx responses, so the server's BaseResult JSON is read
        // from errorBody instead.
        if (!response.isSuccessful()) {
            try {
                ResponseBody errorBody = response.errorBody();

                if (errorBody != null) {
                    // errorBody.string() consumes the stream, so the body can be read only once.
                    // Any read or JSON failure is logged and the earlier values are kept.
                    BaseResult<Object> result =
                            new Gson().fromJson(
                                    errorBody.string(),
                                    new TypeToken<BaseResult<Object>>() {
                                    }.getType()
                            );

                    if (result != null) {
                        finalCode = result.getCode();
                        // The code from the error body always replaces the earlier one, but its
                        // message is used only if it is non-empty.
                        finalMessage = notEmpty(result.getMsg())
                                ? result.getMsg()
                                : finalMessage;
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "解析错误响应失败", e);
            }
        }

        // Falls back to a generic failure message when neither source gave any text, for example a
        // 500 with an empty error body.
        if (!notEmpty(finalMessage)) {
            finalMessage = "操作失败";
        }

        // Both the HTTP status and the BaseResult code must be 403. Example: HTTP 403 with body
        // code 403 opens LoginActivity and finishes. HTTP 403 whose error body fails to parse
        // keeps code 0 from load and only shows the message.
        if (response.code() == 403 && finalCode == 403) {
            Toast.makeText(
                    this,
                    finalMessage,
                    Toast.LENGTH_SHORT
            ).show();

            startActivity(
                    new Intent(
                            this,
                            LoginActivity.class
                    )
            );

            // Finishing removes this screen from the back stack behind the login screen.
            finish();
            return;
        }

        toastOrPanel(finalMessage);
    }

    private void showNetworkError() {
        toastOrPanel("网络错误，请稍后重试");
    }

    /**
     * The retry hint line is appended only to the panel text, never to toasts.
     */
    private void toastOrPanel(String message) {
        if (hasData) {
            Toast.makeText(
                    this,
                    message,
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        tvError.setText(message + "\n点击重试");
        errorPanel.setVisibility(View.VISIBLE);
    }

    private TextView line(
            String label,
            String value,
            boolean bold
    ) {
        TextView view = new TextView(this);

        // Label and value share one TextView, separated by two spaces.
        view.setText(label + "  " + value);
        view.setTextSize(13);
        view.setTextColor(
                bold ? 0xFF222222 : getColor(R.color.gray)
        );

        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }

        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

        params.topMargin = dp(2);
        view.setLayoutParams(params);

        return view;
    }

    /**
     * Picks the first non-empty value of nickname, phone, email and userId, else an unknown-user
     * placeholder. Example: with nickname empty, phone null and email set, the result is the
     * email.
     */
    private String person(OpsFeedbackResp item) {
        if (notEmpty(item.nickname)) {
            return item.nickname;
        }

        if (notEmpty(item.phone)) {
            return item.phone;
        }

        if (notEmpty(item.email)) {
            return item.email;
        }

        return textOr(
                item.userId,
                "未知用户"
        );
    }

    private String videoText(OpsFeedbackResp item) {
        String name = textOr(
                item.videoName,
                "未命名视频"
        );

        // Example: name clip and id v1 give clip（v1）. With no videoId only the name is shown.
        return notEmpty(item.videoId)
                ? name + "（" + item.videoId + "）"
                : name;
    }

    /**
     * Non-positive times show as --. Other values are epoch milliseconds shown in Asia/Shanghai
     * time, so 86400000 gives 1970-01-02 08:00.
     */
    private String formatTime(long value) {
        if (value <= 0) {
            return "--";
        }

        // A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe.
        SimpleDateFormat format =
                new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm",
                        Locale.CHINA
                );

        format.setTimeZone(
                TimeZone.getTimeZone("Asia/Shanghai")
        );

        return format.format(new Date(value));
    }

    private void enable(LinearLayout buttons) {
        for (int i = 0; i < buttons.getChildCount(); i++) {
            buttons.getChildAt(i).setEnabled(true);
        }
    }

    private void stopLoading() {
        progress.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Converts dp to pixels with rounding. Example: at density 2.75, dp(12) = 33 and dp(14) =
     * round(38.5) = 39.
     */
    private int dp(int value) {
        return Math.round(
                value * getResources().getDisplayMetrics().density
        );
    }

    /**
     * Treats null and empty alike. A string of only whitespace counts as non-empty.
     */
    private static boolean notEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    /**
     * Returns fallback for null or empty values, so a missing field shows a placeholder instead of
     * blank text.
     */
    private static String textOr(
            String value,
            String fallback
    ) {
        return notEmpty(value)
                ? value
                : fallback;
    }

    @Override
    public void onDestroy() {
        // Cancelling makes any pending callback return early on isCanceled, so no view of this
        // destroyed activity is touched.
        if (request != null) {
            request.cancel();
        }

        if (handleRequest != null) {
            handleRequest.cancel();
        }

        super.onDestroy();
    }
}
