/*
 * Collects a phone number and checks it against an 11-digit pattern as the user types, enabling
 * the next button only on a match. Pressing next with the agreement box unchecked shows a dialog
 * whose message holds tappable links to the service and privacy pages. Agreeing in that dialog
 * ticks the box and continues. Both paths end in proceedToNextStep, which re-checks the number and
 * opens VerifyCodeActivity with it under the "phone" extra.
 */
package com.lanreto.ralvovel.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lanreto.ralvovel.R;

public class LoginActivity extends AppCompatActivity {
    private EditText etPhoneNumber;
    private Button btnNext;
    private CheckBox cbAgree;
    private TextView tvError;
    private TextView tvAgreement1;
    private TextView tvAgreement2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // 初始化所有视图
        etPhoneNumber = findViewById(R.id.et_phone_number);
        btnNext = findViewById(R.id.btn_next);
        cbAgree = findViewById(R.id.cb_agree);
        tvError = findViewById(R.id.tv_phone_error);
        
        tvAgreement1 = findViewById(R.id.tv_agreement_1);
        tvAgreement2 = findViewById(R.id.tv_agreement_2);

        // Both agreement labels open AgreementActivity directly, and the "type" extra selects
        // which text it shows.
        tvAgreement1.setOnClickListener(v -> openServiceAgreement(v));
        tvAgreement2.setOnClickListener(v -> openPrivacyAgreement(v));

        // 添加手机号输入监听器，实时验证手机号格式
        etPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String input = s.toString();
                // Matches exactly 11 digits: a 1, then a digit from 3 to 9, then nine more. For
                // example, 13812345678 passes, while 12812345678 (second digit 2) and any 10- or
                // 12-digit input fail.
                boolean isChinesePhoneNumber = input.matches("^1[3-9]\\d{9}$");
                btnNext.setEnabled(isChinesePhoneNumber);
                // Alpha follows the enabled flag: full when the number matches and half otherwise.
                btnNext.setAlpha(isChinesePhoneNumber ? 1.0f : 0.5f);
                // An empty field is not treated as an error: the button stays disabled, but the
                // error background and message stay hidden.
                if (!isChinesePhoneNumber && input.length() > 0) {
                    // 显示错误提示
                    etPhoneNumber.setBackgroundResource(R.drawable.edittext_background_error);
                    tvError.setVisibility(View.VISIBLE);
                } else {
                    // 恢复正常状态
                    etPhoneNumber.setBackgroundResource(R.drawable.edittext_background);
                    tvError.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // 下一步按钮点击事件
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The agreement dialog appears only when the box is unchecked; otherwise the click
                // goes straight to proceedToNextStep.
                if (!cbAgree.isChecked()) {
                    String agreementMessage = "欢迎使用挥动网球，我们非常重视您的个人信息和隐私保护。在使用之前，请仔细阅读《服务协议》和《隐私政策》，我们将按照条款使用您的个人信息。\n\n如您同意此政策,请点击\"同意\"并开始使用我们的产品和服务,我们尽全力保护您的个人信息安全";
                    
                    SpannableString spannableString = new SpannableString(agreementMessage);
                    
                    // 添加服务协议点击事件
                    int serviceAgreementStart = agreementMessage.indexOf("《服务协议》");
                    // Each span covers six characters from the match, which is the title plus its
                    // two brackets. Both titles must stay in the message literal for indexOf to
                    // locate them.
                    spannableString.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            // 打开服务协议页面
                            Intent intent = new Intent(LoginActivity.this, AgreementActivity.class);
                            intent.putExtra("type", "service");
                            startActivity(intent);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            // The link colour and underline are set in updateDrawState because the
                            // span is drawn with the TextPaint passed in here.
                            ds.setColor(getResources().getColor(android.R.color.holo_blue_dark));
                            ds.setUnderlineText(true);
                        }
                    }, serviceAgreementStart, serviceAgreementStart + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    
                    // 添加隐私政策点击事件
                    int privacyPolicyStart = agreementMessage.indexOf("《隐私政策》");
                    spannableString.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            // 打开隐私政策页面
                            Intent intent = new Intent(LoginActivity.this, AgreementActivity.class);
                            intent.putExtra("type", "privacy");
                            startActivity(intent);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setColor(getResources().getColor(android.R.color.holo_blue_dark));
                            ds.setUnderlineText(true);
                        }
                    }, privacyPolicyStart, privacyPolicyStart + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this)
                            .setTitle("协议提示")
                            .setMessage(spannableString);
                    builder.setPositiveButton("同意并继续", (dialogInterface, which) -> {
                        // Ticking the box before proceeding keeps the checkbox in step with the
                        // consent, so a later press of next skips this dialog.
                        cbAgree.setChecked(true);
                        proceedToNextStep();
                    });
                    // A null listener makes the refuse button only close the dialog, which leaves
                    // the box unchecked.
                    builder.setNegativeButton("拒绝", null);
                    
                    AlertDialog dialog = builder.create();
                    // The dialog is built but not shown once the activity is finishing or
                    // destroyed, because showing a dialog on a window that is going away fails.
                    if(isFinishing() || isDestroyed()) {
                        return;
                    }
                    dialog.show();
                    // 让消息支持点击
                    TextView messageView = dialog.findViewById(android.R.id.message);
                    // The message view is looked up after show(), once the dialog content is
                    // installed. Without LinkMovementMethod, the clickable spans would not respond
                    // to taps.
                    if (messageView != null) {
                        messageView.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                    
                    // 设置按钮文字颜色
                    Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    // The positive button is fetched after show() because the dialog creates its
                    // buttons when it is shown.
                    positiveButton.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                    return;
                }

                proceedToNextStep();
            }
        });
    }

    /**
     * Opens AgreementActivity with "service"; openPrivacyAgreement below does the same with
     * "privacy".
     */
    void openServiceAgreement(View v) {
        Intent intent = new Intent(this, AgreementActivity.class);
        intent.putExtra("type", "service");
        startActivity(intent);
    }

    void openPrivacyAgreement(View v) {
        Intent intent = new Intent(this, AgreementActivity.class);
        intent.putExtra("type", "privacy");
        startActivity(intent);
    }

    private void proceedToNextStep() {
        // Only the length is checked here: a trimmed number of any length other than 11, including
        // an empty one, shows a toast and stops without navigating.
        String phoneNumber = etPhoneNumber.getText().toString().trim();
        if (TextUtils.isEmpty(phoneNumber) || phoneNumber.length() != 11) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
            return;
        }

        // 跳转到验证码页面，并传递手机号
        Intent intent = new Intent(this, VerifyCodeActivity.class);
        intent.putExtra("phone", phoneNumber);
        startActivity(intent);
    }
}
