/*
 * Shows the member centre: a member card filled from the member fetched through UserCache, benefit
 * lines and a comparison table built from a JSON resource, two plan cards loaded from the server,
 * and an invite-code area. onCreate wires the controls and starts four independent loads, and each
 * callback fills its own part of the screen. Choosing a plan sets selectedPlan. subscribe then
 * needs the agreement box ticked, creates an order, hands the order to the Alipay SDK on a worker
 * thread and posts the result back through the main handler. The paying flag keeps one payment in
 * flight at a time. A successful payment or a bound invite code refetches the member past the
 * cache.
 */
package com.lanreto.ralvovel.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.TennisApp;
import com.lanreto.ralvovel.api.RetrofitClient;
import com.lanreto.ralvovel.api.ServerApi;
import com.lanreto.ralvovel.api.req.BindRecommendReq;
import com.lanreto.ralvovel.api.req.CreateOrderReq;
import com.lanreto.ralvovel.api.resp.BaseResult;
import com.lanreto.ralvovel.api.resp.MemberResp;
import com.lanreto.ralvovel.api.resp.OrderCreateResp;
import com.lanreto.ralvovel.api.resp.PriceCalculationResult;
import com.lanreto.ralvovel.api.resp.RecommendDataResp;
import com.lanreto.ralvovel.model.MemberInfo;
import com.lanreto.ralvovel.utils.Logger;
import com.lanreto.ralvovel.utils.ResourcesApiUtil;
import com.lanreto.ralvovel.utils.SafeDialogFragment;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.session.UserCache;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 会员中心：会员卡、权益说明、套餐选择与支付宝支付、邀请码绑定与邀请统计。
 * Controls reach the screen through MemberSubscribeClickListener (0 back, 1 monthly plan, 2 yearly
 * plan, 3 subscribe/renew), MemberSubscribeConsumer (0 member, 1 benefit text) and
 * MemberSubscribeDialogListener (agreement dialog, window insets).
 */
public class MemberSubscribeActivity extends AppCompatActivity {
    private static final String TAG = "MemberSubscribeActivity";
    /** Resource type whose value is the benefit JSON read into MemberInfo. */
    private static final String MEMBER_INFO_RESOURCE = "member_info";
    /**
     * Pay type sent with every order-create request.
     */
    private static final String PAY_TYPE = "ALIPAY";

    /**
     * Main-thread handler that brings the Alipay result back from the worker thread and delays the
     * refresh after a successful payment.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ServerApi api;

    /**
     * Both are filled by loadPlans and stay null until the plan list arrives. selectPlan compares
     * against them by reference to pick which card to highlight.
     */
    private PriceCalculationResult monthlyPlan;
    private PriceCalculationResult yearlyPlan;
    /**
     * Plan that subscribe orders; it is null until loadPlans finishes or the user picks a loaded
     * plan.
     */
    private PriceCalculationResult selectedPlan;
    /**
     * Recommend code from the last invite-data load; copyInviteCode does nothing while it is null
     * or empty.
     */
    private String inviteCode;
    /** True from order creation until the payment answer arrives, so a second tap starts no second order. */
    private boolean paying;

    /**
     * Scrolled back to the top after a successful payment so the refreshed member card is in view.
     */
    private ScrollView scrollView;
    /**
     * Its checked state gates subscribe, and the agreement dialog ticks it when the user agrees.
     */
    private CheckBox cbAgree;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_subscribe);
        // Created before the loads below, which all use it.
        api = RetrofitClient.getClient().create(ServerApi.class);

        ((TextView) findViewById(R.id.tv_title)).setText("会员中心");
        scrollView = findViewById(R.id.scroll_view);
        cbAgree = findViewById(R.id.cb_agree_protocol);

        findViewById(R.id.btn_back).setOnClickListener(new MemberSubscribeClickListener(this, 0));
        findViewById(R.id.layout_monthly_plan).setOnClickListener(new MemberSubscribeClickListener(this, 1));
        findViewById(R.id.layout_yearly_plan).setOnClickListener(new MemberSubscribeClickListener(this, 2));
        // Subscribe and renew both reach subscribe(), so renewing orders the same selected plan.
        findViewById(R.id.btn_confirm_subscribe).setOnClickListener(new MemberSubscribeClickListener(this, 3));
        findViewById(R.id.btn_renew).setOnClickListener(new MemberSubscribeClickListener(this, 3));

        findViewById(R.id.tv_protocol_terms).setOnClickListener(v -> openAgreement());
        findViewById(R.id.btn_redeem).setOnClickListener(v -> bindInviteCode());
        findViewById(R.id.copy_invite_code_layout).setOnClickListener(v -> copyInviteCode());
        findViewById(R.id.invite_list_layout).setOnClickListener(v -> openTable(RecommendTableActivity.class, "邀请记录"));
        findViewById(R.id.privilege_detail_table).setOnClickListener(v -> openTable(MemberPrivilegeDetailTableActivity.class, "权益明细"));

        View root = findViewById(R.id.root_layout);
        // The listener sets the title bar's top margin from the insets. requestApplyInsets asks
        // for a pass now, so the margin is set on the first layout.
        ViewCompat.setOnApplyWindowInsetsListener(root, new MemberSubscribeDialogListener(this));
        ViewCompat.requestApplyInsets(root);

        // The four loads run independently and may finish in any order. Each callback touches only
        // its own views, except that the plan load also sets the selected plan.
        UserCache.fetchMemberInfo(new MemberSubscribeConsumer(this, 0));
        ResourcesApiUtil.getResource(this, MEMBER_INFO_RESOURCE, new MemberSubscribeConsumer(this, 1));
        loadPlans();
        loadRecommendData();
    }

    // Static entry points used by the listener classes.
    static void onFirstButtonClick(MemberSubscribeActivity activity, View view) {
        activity.finish();
    }

    static void onSecondButtonClick(MemberSubscribeActivity activity, View view) {
        // selectPlan shows a toast instead while the monthly plan has not loaded.
        activity.selectPlan(activity.monthlyPlan);
    }

    static void onThirdButtonClick(MemberSubscribeActivity activity, View view) {
        activity.selectPlan(activity.yearlyPlan);
    }

    static void onFourthButtonClick(MemberSubscribeActivity activity, View view) {
        activity.subscribe();
    }

    static void handleMemberResult(MemberSubscribeActivity activity, MemberResp member) {
        activity.showMember(member);
    }

    static void applyMemberInfo(MemberSubscribeActivity activity, String json) {
        activity.showMemberInfo(json);
    }

    /** The agreement dialog: agreeing ticks the box and goes on to payment. */
    static void onAgreeDialogButton(MemberSubscribeActivity activity, SafeDialogFragment.DialogButton button) {
        // Any other button leaves the box unchecked and starts nothing.
        if (button.isPositiveButton) {
            activity.cbAgree.setChecked(true);
            // The box is ticked first, so the re-entered subscribe passes the agreement check and
            // goes on to the order.
            activity.subscribe();
        }
    }

    static WindowInsetsCompat applyWindowInsets(MemberSubscribeActivity activity, View view, WindowInsetsCompat insets) {
        View titleBar = activity.findViewById(R.id.include_title_bar);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
        // The top margin is the top inset of the requested inset types, so the title bar clears
        // that area. The same insets are returned unchanged.
        params.topMargin = insets.getInsets(519).top;
        titleBar.setLayoutParams(params);
        return insets;
    }

    /** Fetches the member again, past the cache, e.g. after a payment or a bound invite code. */
    static void triggerRefreshPrivilege(MemberSubscribeActivity activity) {
        TennisApp.refreshMemberInfo = true;
        // The fresh member comes back through consumer 0, that is showMember, the same as the
        // first load.
        UserCache.fetchMemberInfo(new MemberSubscribeConsumer(activity, 0));
    }

    /** Callable from any thread: the toast is shown on the main thread. */
    static void showMessage(MemberSubscribeActivity activity, String message) {
        activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
    }

    private void showMember(MemberResp member) {
        TextView memberNo = findViewById(R.id.tv_member_no);
        // A null member means the fetch failed. Only the number line changes, and the rest of the
        // card keeps its layout defaults.
        if (member == null) {
            memberNo.setText("会员信息获取失败");
            return;
        }
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // Only the literal vip value FREE counts as free. Any other value, including null, is
        // shown as Pro.
        boolean free = "FREE".equals(member.getVip());
        ImageView background = findViewById(R.id.member_card_background);
        // Founder takes precedence over the free/Pro choice for the card image.
        background.setImageResource(member.isFounder() ? R.drawable.member_founder
                : free ? R.drawable.member_free : R.drawable.member_pro);
        ((TextView) findViewById(R.id.show_my_card)).setText(free ? "我的会员卡 · 免费版" : "我的会员卡 · Pro会员");
        findViewById(R.id.tv_founder_tag).setVisibility(member.isFounder() ? View.VISIBLE : View.GONE);
        memberNo.setText("会员编号：" + member.getId());
        TextView expire = findViewById(R.id.tv_expire_date);
        if (free) {
            expire.setText("免费版 · 开通Pro会员享更多备份时长");
        } else {
            // A paid member with a null expiry time reads as 长期有效.
            expire.setText("到期时间：" + (member.getExpTime() == null ? "长期有效" : date.format(member.getExpTime())));
        }
        // A missing balance shows as 0分钟. The update date is appended in brackets only when one is
        // present.
        String balance = member.getPrivilegeBalance() == null ? "0分钟" : member.getPrivilegeBalance().formatDuration();
        ((TextView) findViewById(R.id.tv_member_update_time)).setText("剩余备份时长：" + balance
                + (member.getPrivilegeUpdateTime() == null ? "" : "（" + date.format(member.getPrivilegeUpdateTime()) + " 更新）"));
        // Free members see the plan cards and the subscribe button; paid members see only renew.
        findViewById(R.id.buy_area).setVisibility(free ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_renew).setVisibility(free ? View.GONE : View.VISIBLE);
    }

    private void showMemberInfo(String json) {
        // Null means no resource value, and the benefit areas keep whatever they already show.
        if (json == null) {
            return;
        }
        MemberInfo info;
        try {
            // Any parse exception is logged and leaves both areas untouched.
            info = new Gson().fromJson(json, MemberInfo.class);
        } catch (Exception e) {
            Logger.e(TAG, "会员权益解析失败", e);
            return;
        }
        if (info == null) {
            return;
        }
        LinearLayout freeArea = findViewById(R.id.free_member_privilege_area);
        LinearLayout proArea = findViewById(R.id.pro_member_privilege_area);
        // Both areas are cleared first, so a second delivery replaces the benefit lines rather
        // than duplicating them.
        freeArea.removeAllViews();
        proArea.removeAllViews();
        if (info.getFree() != null) {
            for (MemberInfo.MemberBenefit benefit : info.getFree()) {
                freeArea.addView(benefitLine(benefit));
            }
        }
        if (info.getPro() != null) {
            for (MemberInfo.MemberBenefit benefit : info.getPro()) {
                proArea.addView(benefitLine(benefit));
            }
        }
        // The comparison table goes under the Pro lines as one bold header row, then one row per
        // entry. An empty list adds no header either.
        if (info.getCompare() != null && !info.getCompare().isEmpty()) {
            proArea.addView(compareRow("权益对比", "免费版", "Pro会员", true));
            for (MemberInfo.MemberCompare row : info.getCompare()) {
                proArea.addView(compareRow(row.getFeature(), row.getFree(), row.getPro(), false));
            }
        }
    }

    /** One benefit: its icon (a drawable name) and its text with the highlight ranges in the primary colour. */
    private TextView benefitLine(MemberInfo.MemberBenefit benefit) {
        TextView view = new TextView(this);
        String text = benefit.getText() == null ? "" : benefit.getText();
        view.setText(highlight(text, benefit.getHighlight()));
        view.setTextSize(14);
        view.setTextColor(getColor(R.color.black));
        view.setPadding(0, dp(4), 0, dp(4));
        view.setGravity(Gravity.CENTER_VERTICAL);
        // The icon string is looked up as a drawable name in this package. getIdentifier returns 0
        // for an unknown name, and the line then has no icon.
        int icon = benefit.getIcon() == null ? 0 : getResources().getIdentifier(benefit.getIcon(), "drawable", getPackageName());
        if (icon != 0) {
            view.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0);
            view.setCompoundDrawablePadding(dp(6));
        }
        return view;
    }

    /** Each [start, end] pair marks characters start to end (exclusive); pairs out of the text are clipped. */
    private SpannableStringBuilder highlight(String text, List<List<Integer>> ranges) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        if (ranges == null) {
            return builder;
        }
        for (List<Integer> range : ranges) {
            // Malformed pairs are skipped rather than failing the whole text: null, shorter than
            // two, or with a null bound.
            if (range == null || range.size() < 2 || range.get(0) == null || range.get(1) == null) {
                continue;
            }
            // Clip example: on a 5-character text, the pair [-2, 9] becomes 0..5. The pair [4, 2]
            // leaves start >= end and gets no span.
            int start = Math.max(0, range.get(0));
            int end = Math.min(text.length(), range.get(1));
            if (start < end) {
                // Each range gets two spans, colour and bold; overlapping ranges simply stack.
                builder.setSpan(new ForegroundColorSpan(getColor(R.color.colorPrimary)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }

    private LinearLayout compareRow(String feature, String free, String pro, boolean header) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Three cells with width 0 and weight 1 split the row into equal columns. A null cell text
        // shows as empty.
        for (String text : Arrays.asList(feature, free, pro)) {
            TextView cell = new TextView(this);
            cell.setText(text == null ? "" : text);
            cell.setTextSize(13);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(dp(4), dp(6), dp(4), dp(6));
            cell.setTextColor(getColor(R.color.black));
            if (header) {
                cell.setTypeface(Typeface.DEFAULT_BOLD);
            }
            row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        // The Pro column is drawn on its own background.
        row.getChildAt(2).setBackgroundResource(R.drawable.bg_pro_column);
        return row;
    }

    private void loadPlans() {
        api.getVipProducts().enqueue(new Callback<BaseResult<List<PriceCalculationResult>>>() {
            @Override
            public void onResponse(Call<BaseResult<List<PriceCalculationResult>>> call,
                                   Response<BaseResult<List<PriceCalculationResult>>> response) {
                BaseResult<List<PriceCalculationResult>> body = response.body();
                // A late response after the activity is finishing, an empty body, a failure flag
                // or missing data is dropped without the toast that onFailure shows.
                if (isFinishing() || isDestroyed() || body == null || !body.ifSuccess() || body.getData() == null) {
                    return;
                }
                // A plan named for a year (年) is the yearly one; the first other plan is the monthly one.
                for (PriceCalculationResult plan : body.getData()) {
                    String name = plan.getProductName() == null ? "" : plan.getProductName();
                    // Example: plans 包月, 年卡, 季卡 in that order give 年卡 as yearly and 包月 as monthly,
                    // and 季卡 is ignored. If several names contain 年, the last one wins.
                    if (name.contains("年")) {
                        yearlyPlan = plan;
                    } else if (monthlyPlan == null) {
                        monthlyPlan = plan;
                    }
                }
                // bindPlan hides the card of a plan that is missing.
                bindPlan(findViewById(R.id.layout_monthly_plan), findViewById(R.id.tag_monthly_plan), monthlyPlan);
                bindPlan(findViewById(R.id.layout_yearly_plan), findViewById(R.id.tag_yearly_plan), yearlyPlan);
                // Yearly is preselected when present. With neither plan, selectPlan shows the
                // loading toast.
                selectPlan(yearlyPlan != null ? yearlyPlan : monthlyPlan);
            }

            @Override
            public void onFailure(Call<BaseResult<List<PriceCalculationResult>>> call, Throwable t) {
                Logger.e(TAG, "套餐加载失败", t);
                showMessage(MemberSubscribeActivity.this, "套餐加载失败，请稍后重试");
            }
        });
    }

    /** Fills a plan card: its name, the price paid and, when lower than the original, the original price struck through. */
    private void bindPlan(LinearLayout layout, TextView tag, PriceCalculationResult plan) {
        if (plan == null) {
            layout.setVisibility(View.GONE);
            return;
        }
        // Keep the tag (first child), replace the texts of an earlier load.
        while (layout.getChildCount() > 1) {
            layout.removeViewAt(1);
        }
        // The discount reason takes precedence over the special discount type. With neither, the
        // tag is hidden.
        String reason = plan.getDiscountReason() != null ? plan.getDiscountReason() : plan.getSpecialDiscountType();
        tag.setText(reason);
        tag.setVisibility(reason == null ? View.GONE : View.VISIBLE);

        TextView name = new TextView(this);
        name.setText(plan.getProductName());
        name.setTextSize(14);
        name.setTextColor(getColor(R.color.black));
        layout.addView(name);

        BigDecimal paid = priceOf(plan);
        TextView price = new TextView(this);
        price.setText("¥" + money(paid));
        price.setTextSize(22);
        price.setTypeface(Typeface.DEFAULT_BOLD);
        price.setTextColor(getColor(R.color.red));
        layout.addView(price);

        // The struck-through original shows only when it is strictly higher than the price paid,
        // e.g. original 30 and paid 25. Equal prices show one figure.
        if (plan.getOriginalPrice() != null && paid != null && plan.getOriginalPrice().compareTo(paid) > 0) {
            TextView original = new TextView(this);
            original.setText("¥" + money(plan.getOriginalPrice()));
            original.setTextSize(12);
            original.setTextColor(getColor(R.color.gray));
            original.setPaintFlags(original.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            layout.addView(original);
        }
    }

    /** The price paid: the special discount price, else the discount price, else the original price. */
    static BigDecimal priceOf(PriceCalculationResult plan) {
        if (plan.getSpecialDiscountPrice() != null) {
            return plan.getSpecialDiscountPrice();
        }
        return plan.getDiscountPrice() != null ? plan.getDiscountPrice() : plan.getOriginalPrice();
    }

    private static String money(BigDecimal value) {
        // stripTrailingZeros then toPlainString: 25.00 shows as 25 and 19.90 as 19.9. 100.00
        // becomes 1E+2 after stripping but prints as 100.
        return value == null ? "--" : value.stripTrailingZeros().toPlainString();
    }

    private void selectPlan(PriceCalculationResult plan) {
        // Null means the plan has not loaded, and the previous choice stays.
        if (plan == null) {
            showMessage(this, "套餐加载中，请稍后");
            return;
        }
        selectedPlan = plan;
        // Because the comparison is by reference, a card is highlighted only when the plan is that
        // exact loaded object.
        findViewById(R.id.layout_monthly_plan).setBackgroundResource(plan == monthlyPlan ? R.drawable.plan_card_selected : R.drawable.plan_card_normal);
        findViewById(R.id.layout_yearly_plan).setBackgroundResource(plan == yearlyPlan ? R.drawable.plan_card_selected : R.drawable.plan_card_normal);
    }

    /**
     * Subscribe or renew with the selected plan: the member agreement first, then order/create, then
     * Alipay on a worker thread.
     */
    private void subscribe() {
        if (selectedPlan == null) {
            showMessage(this, "请选择会员套餐");
            return;
        }
        // Nothing is ordered without agreement; the dialog re-enters this method once the user
        // agrees.
        if (!cbAgree.isChecked()) {
            SafeDialogFragment dialog = SafeDialogFragment.newInstance("会员协议",
                    "开通前请阅读并同意《会员协议》",
                    Arrays.asList(new SafeDialogFragment.DialogButton("不同意"),
                            new SafeDialogFragment.DialogButton("同意并支付", getColor(R.color.colorPrimary), true)),
                    new MemberSubscribeDialogListener(this));
            SafeDialogFragment.showSafe(this, dialog, "member_agreement");
            return;
        }
        // A tap while an order or payment is in progress returns here without a toast.
        if (paying) {
            return;
        }
        // Set before the request. Each path that ends the attempt clears it: a failed order below,
        // or onPayResult after Alipay answers.
        paying = true;
        api.createOrder(new CreateOrderReq(selectedPlan.getProductId(), PAY_TYPE)).enqueue(new Callback<BaseResult<OrderCreateResp>>() {
            @Override
            public void onResponse(Call<BaseResult<OrderCreateResp>> call, Response<BaseResult<OrderCreateResp>> response) {
                BaseResult<OrderCreateResp> body = response.body();
                if (body != null && body.ifSuccess() && body.getData() != null) {
                    // paying stays true through the payment, and onPayResult clears it.
                    pay(body.getData());
                } else {
                    paying = false;
                    // The server's message is shown in preference to the generic text.
                    showMessage(MemberSubscribeActivity.this, body != null && body.getMsg() != null ? body.getMsg() : "创建订单失败");
                }
            }

            @Override
            public void onFailure(Call<BaseResult<OrderCreateResp>> call, Throwable t) {
                paying = false;
                Logger.e(TAG, "创建订单失败", t);
                showMessage(MemberSubscribeActivity.this, "网络错误，请稍后重试");
            }
        });
    }

    /** payV2 blocks until Alipay answers, so it runs on its own thread. */
    private void pay(OrderCreateResp order) {
        new Thread(() -> {
            // The created order's extInfo is passed as the order string.
            Map<String, String> result = new PayTask(this).payV2(order.getExtInfo(), true);
            // Posted back so onPayResult, which changes paying and the views, runs on the main
            // thread.
            mainHandler.post(() -> onPayResult(result));
        }).start();
    }

    private void onPayResult(Map<String, String> result) {
        paying = false;
        // A null map or a missing resultStatus falls through to the failure toast.
        String status = result == null ? null : result.get("resultStatus");
        if ("9000".equals(status)) {
            showMessage(this, "支付成功");
            // The server hears of the payment from Alipay a moment later: refresh the member then.
            mainHandler.postDelayed(() -> {
                // The delayed run may come after the user has left the screen, and this check
                // keeps it off a finishing or destroyed activity.
                if (!isFinishing() && !isDestroyed()) {
                    triggerRefreshPrivilege(this);
                    scrollView.smoothScrollTo(0, 0);
                }
            }, 2000);
        } else if ("6001".equals(status)) {
            // A status of 6001 gets its own cancellation message; every status other than 9000 and
            // 6001 reads as failure.
            showMessage(this, "支付未完成：已取消支付");
        } else {
            showMessage(this, "支付失败，请稍后重试");
        }
    }

    private void loadRecommendData() {
        api.getRecommendData().enqueue(new Callback<BaseResult<RecommendDataResp>>() {
            @Override
            public void onResponse(Call<BaseResult<RecommendDataResp>> call, Response<BaseResult<RecommendDataResp>> response) {
                BaseResult<RecommendDataResp> body = response.body();
                // Failures here are only logged, and the invite area keeps its layout defaults.
                if (!isFinishing() && !isDestroyed() && body != null && body.ifSuccess() && body.getData() != null) {
                    showRecommendData(body.getData());
                }
            }

            @Override
            public void onFailure(Call<BaseResult<RecommendDataResp>> call, Throwable t) {
                Logger.e(TAG, "邀请数据加载失败", t);
            }
        });
    }

    private void showRecommendData(RecommendDataResp data) {
        inviteCode = data.getRecommendCode();
        int[] codeViews = {R.id.invite_code_text_1, R.id.invite_code_text_2, R.id.invite_code_text_3,
                R.id.invite_code_text_4, R.id.invite_code_text_5, R.id.invite_code_text_6};
        for (int i = 0; i < codeViews.length; i++) {
            // The code is spread over six boxes, one character each. A five-character code fills
            // five boxes and leaves the sixth empty; characters past the sixth are not shown.
            String c = inviteCode != null && i < inviteCode.length() ? String.valueOf(inviteCode.charAt(i)) : "";
            ((TextView) findViewById(codeViews[i])).setText(c);
        }
        ((TextView) findViewById(R.id.recommendCount)).setText(String.valueOf(data.getRecommendCount()));
        ((TextView) findViewById(R.id.rewardCount)).setText(String.valueOf(data.getRewardCount()));

        // Once bound, the area shows who invited the user and when, instead of the input.
        boolean bound = data.getBindRecommendTime() != null;
        TextView recommendUser = findViewById(R.id.recommend_user);
        TextView bindTime = findViewById(R.id.bind_time);
        // Once bound, the input and the redeem button are hidden, so a code can be bound only once
        // from this screen.
        findViewById(R.id.et_invite_code).setVisibility(bound ? View.GONE : View.VISIBLE);
        findViewById(R.id.btn_redeem).setVisibility(bound ? View.GONE : View.VISIBLE);
        recommendUser.setVisibility(bound ? View.VISIBLE : View.GONE);
        bindTime.setVisibility(bound ? View.VISIBLE : View.GONE);
        if (bound) {
            recommendUser.setText("邀请人：" + data.getRecommendUser());
            bindTime.setText("绑定时间：" + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(data.getBindRecommendTime()));
        }
    }

    private void bindInviteCode() {
        // The text is trimmed, so spaces alone count as empty.
        String code = ((EditText) findViewById(R.id.et_invite_code)).getText().toString().trim();
        if (code.isEmpty()) {
            showMessage(this, "请输入邀请码");
            return;
        }
        api.bindRecommend(new BindRecommendReq(code)).enqueue(new Callback<BaseResult<String>>() {
            @Override
            public void onResponse(Call<BaseResult<String>> call, Response<BaseResult<String>> response) {
                BaseResult<String> body = response.body();
                if (body != null && body.ifSuccess()) {
                    showMessage(MemberSubscribeActivity.this, "绑定成功");
                    // On success the invite data reloads, which switches the area to its bound
                    // state, and the member is refetched past the cache.
                    loadRecommendData();
                    triggerRefreshPrivilege(MemberSubscribeActivity.this);
                } else {
                    showMessage(MemberSubscribeActivity.this, body != null && body.getMsg() != null ? body.getMsg() : "绑定失败");
                }
            }

            @Override
            public void onFailure(Call<BaseResult<String>> call, Throwable t) {
                Logger.e(TAG, "绑定邀请码失败", t);
                showMessage(MemberSubscribeActivity.this, "网络错误，请稍后重试");
            }
        });
    }

    private void copyInviteCode() {
        // There is nothing to copy before the invite data has loaded.
        if (inviteCode == null || inviteCode.isEmpty()) {
            return;
        }
        ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // getSystemService can return null, and the copy is then skipped.
        if (manager != null) {
            manager.setPrimaryClip(ClipData.newPlainText("invite_code", inviteCode));
        }
        showMessage(this, "邀请码已复制");
    }

    private void openAgreement() {
        Intent intent = new Intent(this, AgreementActivity.class);
        intent.putExtra("type", "member");
        startActivity(intent);
    }

    private void openTable(Class<?> table, String title) {
        Intent intent = new Intent(this, table);
        // Each table screen receives its heading through the title extra.
        intent.putExtra("title", title);
        startActivity(intent);
    }

    private int dp(int value) {
        // Delegates to OpsPaymentActivity's conversion; it is used for every padding built in code
        // on this screen.
        return OpsPaymentActivity.dp(this, value);
    }
}
