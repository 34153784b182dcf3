/*
 * Phone-number verification screen that sends an SMS code on entry, collects a four-digit code
 * from four single-character fields and logs in with it. Text watchers move focus forward and
 * submit once all fields hold text, and a delete-key listener steps back. Every submission goes
 * through submitCode, whose submitting flag blocks repeats until the login callback clears it
 * through resetSubmitting. startCountdown disables the resend view for 60 seconds with a
 * self-reposting runnable on the shared handler. A successful login stores the token with a 30-day
 * expiry, caches the profile, and replaces the task with the profile or home screen.
 */
package com.lanreto.ralvovel.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.session.AppHelper;
import app.session.UserCache;

import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.api.RetrofitClient;
import com.lanreto.ralvovel.api.ServerApi;
import com.lanreto.ralvovel.api.req.LoginRequest;
import com.lanreto.ralvovel.api.resp.BaseResult;
import com.lanreto.ralvovel.api.resp.UserProfileResp;
import com.lanreto.ralvovel.utils.Logger;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 验证码输入页面
 * 负责：
 * - 验证码自动分割
 * - 发送验证码
 * - 提交验证并获取 Token
 */
public class VerifyCodeActivity extends AppCompatActivity {

    private static final String TAG = "VerifyCodeActivity";
    private Button btnLogin;
    private TextView loginPhone;
    /**
     * Holds the current countdown tick so that onDestroy can remove the same instance from the
     * handler.
     */
    private Runnable runnable;

    /** API 接口实例 */
    private ServerApi serverApi;

    /** 发送验证码按钮（倒计时用） */
    private TextView tvCountdown;

    /** 倒计时秒数 */
    private int count = 0;

    /** 倒计时 Handler */
    private Handler handler = new Handler();

    /** 四位验证码输入框 */
    EditText[] codeInputs = new EditText[4];

    /** 防止重复提交标记 */
    private boolean submitting = false;

    /**
     * Activity 创建时调用
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置布局
        setContentView(R.layout.activity_verify_code);

        // 初始化 Retrofit 接口
        serverApi = RetrofitClient.getClient().create(ServerApi.class);

        // 初始化倒计时 View
        tvCountdown = findViewById(R.id.tv_countdown);

        // 初始化登录按钮
        btnLogin = findViewById(R.id.btn_login);

        // 获取登录页面传递过来的手机号
        loginPhone = findViewById(R.id.login_phone);
        // getStringExtra returns null when the extra is absent; the value is captured by every
        // listener below and passed unchanged to sendSms and login.
        String phone = getIntent().getStringExtra("phone");
        loginPhone.setText(phone);

        // 绑定验证码输入框
        codeInputs[0] = findViewById(R.id.et_code_1);
        codeInputs[1] = findViewById(R.id.et_code_2);
        codeInputs[2] = findViewById(R.id.et_code_3);
        codeInputs[3] = findViewById(R.id.et_code_4);

        // 给每个输入框添加输入或删除监听器
        for (int i = 0; i < 4; i++) {
            // Copied into a final local so the watcher and key listener each remember which of the
            // four fields they belong to.
            final int index = i;
            codeInputs[i].addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Advances only when this field holds exactly one character; the last field,
                    // index 3, has no successor.
                    if (s.length() == 1 && index < 3) {
                        codeInputs[index + 1].requestFocus();
                    }
                    // Runs on every change, deletions included, so typing the fourth digit submits
                    // without pressing the button; the submitting flag stops repeats while a login
                    // is in flight.
                    if (allFilled()) {
                        onSubmitClicked(phone, null);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {}

                // Checks only that each field is non-empty; the characters themselves are not
                // validated here.
                private boolean allFilled() {
                    for (EditText et : codeInputs) {
                        if (et.getText().toString().isEmpty()) return false;
                    }
                    return true;
                }
            });

            // Pressing delete in an already empty field moves focus back one field and clears it,
            // so backspace erases the previous digit; returning false lets the key continue to
            // normal handling.
            codeInputs[i].setOnKeyListener((v, keyCode, event) -> {
                // Matching only ACTION_DOWN makes one key press act once instead of on both down
                // and up.
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_DEL &&
                        codeInputs[index].getText().toString().isEmpty() && index > 0) {
                    codeInputs[index - 1].requestFocus();
                    codeInputs[index - 1].setText("");
                }
                return false;
            });
        }

        // 点击重新获取验证码
        tvCountdown.setOnClickListener(view -> onResendClicked(phone,view));

        // 点击登录
        btnLogin.setOnClickListener(view -> onSubmitClicked(phone,view));

        // 进入页面就自动发送验证码
        sendSms(phone);

        // Posted on the view's queue with a 200 ms delay, so focusing and showing the keyboard
        // happen after onCreate returns.
        codeInputs[0].postDelayed(this::focusFirstCodeInput, 200); // 延迟再弹
    }

    /**
     *
     * 聚焦第一个输入框
     */
    void focusFirstCodeInput() {
        codeInputs[0].requestFocus();

        InputMethodManager imm =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_IMPLICIT asks for the keyboard without forcing it.
            imm.showSoftInput(codeInputs[0], InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Activity 销毁时调用
     */
    @Override
    public void onDestroy() {
        // Removing the pending tick stops the countdown from updating views after the activity is
        // gone.
        super.onDestroy();

        // 移除倒计时任务
        handler.removeCallbacks(runnable);
    }

    /**
     * 重新发送验证码
     */
    void onResendClicked(String phone, View view) {
        // The countdown view is disabled while counting, so this normally runs only after it ends;
        // the new send restarts the countdown.
        sendSms(phone);
    }

    /**
     * 提交验证码
     */
    void onSubmitClicked(String phone, View view) {
        // The view argument is ignored, so the button and the auto-submit with a null view take
        // the same path.
        submitCode(phone);
    }

    /**
     * 重置提交状态（回调用）
     */
    private void resetSubmitting(Void v) {
        // Shaped as a Consumer<Void> so it can be passed to login, which calls it on success,
        // error and network failure alike.
        submitting = false;
    }

    /**
     * 登录逻辑
     *
     * @param phone   手机号
     * @param smsCode 验证码
     */
    private void login(String phone, String smsCode,
                       Consumer<Void> consumer) {
        LoginRequest request = new LoginRequest(phone, smsCode, null);
        request.setTerminal(registerTerminal());

        // enqueue runs the request off the main thread, and Retrofit on Android delivers these
        // callbacks on the main thread, so they update views directly.
        serverApi.login(request).enqueue(new Callback<BaseResult<UserProfileResp>>() {
            @Override
            public void onResponse(Call<BaseResult<UserProfileResp>> call, Response<BaseResult<UserProfileResp>> response) {
                BaseResult<UserProfileResp> result = response.body();

                // Retrofit's body() is null for non-2xx responses, so both checks are needed
                // before reading result; each branch below then falls through to releasing
                // submitting.
                if (response.isSuccessful() && result != null) {
                    if (result.ifSuccess()) {
                        // 登录成功

                        String token = result.getData().getToken();

                        // 保存 Token 及过期时间（30 天）
                        AppHelper appHelper = AppHelper.getInstance();
                        // 30 days in milliseconds is 30 × 86,400,000 = 2,592,000,000, added to the
                        // current time below to give an absolute expiry.
                        long expireMillis = TimeUnit.DAYS.toMillis(30);
                        SharedPreferences.Editor editor = ((SharedPreferences) appHelper.preferences).edit();
                        editor.putString("tennis_token_release", token);
                        editor.putLong("tennis_expire_time_release", System.currentTimeMillis() + expireMillis);
                        // apply writes to disk in the background, so navigation is not held up by
                        // the save.
                        editor.apply();

                        // 根据数据库用户的创建时间，判断是新用户还是老用户。新用户120内，老用户进入首页

                        // 缓存用户信息，后续访问直接从缓存获取
                        UserCache.cachedUser = result.getData();
                        // Records when the profile was cached alongside the profile itself.
                        UserCache.cachedUserTime = System.currentTimeMillis();

                        // 判断新老用户
                        long createdTime = result.getData().getCreateDate().getTime();
                        // Accounts created at most 120000 ms before now count as new; for example,
                        // an account created 90 s ago gives 90000 ≤ 120000, so the profile page
                        // opens with isNewUser set.
                        if (System.currentTimeMillis() - createdTime <= 120000L) {

                            Logger.i(TAG, "new user:" + createdTime);
                            Intent intent = new Intent(VerifyCodeActivity.this, PersonalProfileActivity.class);
                            intent.putExtra("isNewUser",true);
                            // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot
                            // return to the login screens.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }else{

                            Logger.i(TAG, "old user:" + createdTime);
                            Intent intent = new Intent(VerifyCodeActivity.this, HomeActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }

                    } else {
                        // 登录失败，显示错误信息
                        Toast.makeText(VerifyCodeActivity.this,
                                "登录失败：" + result.getMsg(), Toast.LENGTH_SHORT).show();

                        // 清空已输入的验证码
                        for (EditText et : codeInputs) {
                            // Each clear fires the text watcher, but allFilled is then false, so
                            // no new submission starts.
                            et.setText("");
                        }
                        codeInputs[0].requestFocus(); // 聚焦第一个框
                    }
                } else {
                    // 请求结果不成功，例如 500 错误
                    Toast.makeText(VerifyCodeActivity.this,
                            "登录异常：" + response.code(), Toast.LENGTH_SHORT).show();
                }

                // 登录结束后释放 submitting
                consumer.accept(null);
            }

            @Override
            public void onFailure(Call<BaseResult<UserProfileResp>> call, Throwable t) {
                // Reached on transport errors or when the response cannot be converted; submitting
                // is released here too.
                Toast.makeText(VerifyCodeActivity.this,
                        "网络错误: " + t.getMessage(), Toast.LENGTH_SHORT).show();

                // 网络失败也释放 submitting
                consumer.accept(null);
            }
        });
    }

    /**
     * Result is sent as the login request's terminal value.
     */
    private String registerTerminal() {
        if (isHarmonyOs()) {
            return "HARMONY";
        }
        return "ANDROID";
    }

    private boolean isHarmonyOs() {
        try {
            // Reflection keeps this code free of a compile-time dependency on the vendor class; on
            // devices without it, forName throws and the catch returns false.
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            // getOsBrand is invoked as a static method, so the receiver argument is ignored.
            Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
            return osBrand != null && "harmony".equalsIgnoreCase(osBrand.toString());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * 发送验证码
     *
     * @param phone 手机号
     */
    private void sendSms(String phone) {
        // The countdown starts before the request and is not undone if the send fails, so a failed
        // send still waits 60 s before resend is allowed.
        startCountdown();

        RetrofitClient.getClient().create(ServerApi.class)
                .sendSms(phone)
                .enqueue(new Callback<BaseResult<Boolean>>() {
                    @Override
                    public void onResponse(Call<BaseResult<Boolean>> call, Response<BaseResult<Boolean>> response) {
                        // body() may be null here and is logged as such.
                        Logger.i(TAG, "send sms: " + response.body());

                        // Success needs a 2xx status, a non-null body and a positive app-level
                        // result.
                        if (response.isSuccessful() && response.body() != null && response.body().ifSuccess()) {
                            Toast.makeText(VerifyCodeActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(VerifyCodeActivity.this, "验证码发送失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResult<Boolean>> call, Throwable t) {
                        Toast.makeText(VerifyCodeActivity.this,
                                "网络错误: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * 启动倒计时
     */
    private void startCountdown() {
        // A positive count means a countdown is already running, so a second call neither resets
        // it nor posts another runnable.
        if (count > 0) {
            return; // 正在倒计时
        }

        // The first tick shows 60s and the sixtieth shows 1s, leaving count at 0; the next run,
        // about 60 s after the start, restores the view.
        count = 60; // 倒计时总秒数
        tvCountdown.setEnabled(false); // 禁用重新发送验证码按钮
        tvCountdown.setTextColor(Color.parseColor("#999999")); // 按钮变灰色

        runnable = new Runnable() {
            @Override
            public void run() {
                if (count > 0) {
                    tvCountdown.setText(count + "s 后重新获取验证码");
                    count--;
                    // Reposts this same instance each second, which is why onDestroy can cancel it
                    // through the runnable field.
                    handler.postDelayed(this, 1000); // 每秒执行一次
                } else {
                    // 倒计时结束，恢复发送验证码按钮
                    tvCountdown.setText("重新获取验证码");
                    // count is 0 at this point, so the next startCountdown call is allowed to run.
                    tvCountdown.setEnabled(true);
                    tvCountdown.setTextColor(Color.parseColor("#1479B8")); // 恢复蓝色
                }
            }
        };

        // post runs the first tick right away instead of after one second.
        handler.post(runnable); // 启动倒计时
    }

    /**
     * 提交验证码
     */
    private void submitCode(String phone) {
        if (submitting) {
            return; // 避免多次提交
        }
        // Set before the request and cleared only by the login callback through resetSubmitting,
        // so every path out of login must call the consumer.
        submitting = true;

        // Joins the four fields in order, so fields 1, 2, 3, 4 give "1234"; length and digit
        // checks are not made here.
        StringBuilder code = new StringBuilder();
        for (EditText et : codeInputs) {
            code.append(et.getText().toString());
        }

        login(phone, code.toString(), this::resetSubmitting);
    }
}
