/*
 * Shows an agreement page in a WebView below a title bar. onCreate reads the "type" intent extra,
 * which picks both the title and the URL. It wires the back button through DispatchClickListener
 * kind 2, which finishes the screen, registers an ActivityCallback as the root's insets listener,
 * and then loads the page. onDestroy releases the WebView.
 */
package com.lanreto.ralvovel.view;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.lanreto.ralvovel.R;

public class AgreementActivity extends AppCompatActivity {
    WebView webView;

    /**
     * A null view is skipped. Otherwise the layout params must be MarginLayoutParams or the cast
     * throws. setLayoutParams is what makes the new margin take effect in layout.
     */
    private void applyTopMargin(View view, int top) {
        if (view == null) return;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.topMargin = top;
        view.setLayoutParams(params);
    }

    public static void finishOnClick(AgreementActivity activity, View view) {
        activity.finishActivity(view);
    }

    public static WindowInsetsCompat applyRootInsets(AgreementActivity activity, View view, WindowInsetsCompat insets) {
        return activity.onRootInsets(view, insets);
    }

    private void finishActivity(View v) {
        finish();
    }

    private WindowInsetsCompat onRootInsets(View v, WindowInsetsCompat insets) {
        // The top inset pushes the title bar below the system bars.
        int top = insets.getInsets(519).top;
        applyTopMargin(findViewById(R.id.include_title_bar), top);
        // Returning the same insets passes them on unchanged, so the root's children still receive
        // them.
        return insets;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);

        TextView tvTitle = findViewById(R.id.tv_title);
        ImageView btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new DispatchClickListener(this, 2));

        webView = findViewById(R.id.webview_agreement);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient());

        // Matching ignores case, so "Service" selects the service page. Any other value, including
        // null, reaches the final branch, which builds the URL from type itself: "refund" gives
        // .../refund.html under the generic title.
        String type = getIntent().getStringExtra("type");
        String url;

        if ("service".equalsIgnoreCase(type)) {
            tvTitle.setText("服务协议");
            url = "https://www.agreements.example/service.html";
        } else if ("personalInfoCollection".equalsIgnoreCase(type)) {
            tvTitle.setText("个人信息收集清单");
            url = "https://www.agreements.example/personal-info-collection.html";
        } else if ("thirdPartySharing".equalsIgnoreCase(type)) {
            tvTitle.setText("第三方信息共享清单");
            url = "https://www.agreements.example/third-party-sharing.html";
        } else if ("member".equalsIgnoreCase(type)) {
            tvTitle.setText("会员协议");
            url = "https://www.agreements.example/member.html";
        } else if ("privacy".equalsIgnoreCase(type)) {
            tvTitle.setText("隐私政策");
            url = "https://www.agreements.example/privacy.html";
        } else {
            tvTitle.setText("查看协议");
            url = "https://www.agreements.example/" + type + ".html";
        }

        View root = findViewById(R.id.root_layout);
        ActivityCallback insetsListener = new ActivityCallback(this, 0);
        ViewCompat.setOnApplyWindowInsetsListener(root, insetsListener);

        webView.loadUrl(url);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the WebView that onCreate created and assigned, once the screen is destroyed.
        webView.destroy();
    }
}
