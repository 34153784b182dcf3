/*
 * Clickable text span that opens the agreement screen on its privacy page when tapped and draws
 * its text underlined in the platform's dark holo blue.
 */
package ralvovel.ui.listener;

import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.lanreto.ralvovel.MainActivity;
import com.lanreto.ralvovel.view.AgreementActivity;

public final class PrivacyAgreementSpan extends ClickableSpan {

    public final MainActivity activity;

    public PrivacyAgreementSpan(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(View widget) {

        // The activity is the launching context, so the agreement screen starts within the
        // activity's task.
        Context context = this.activity;

        Intent intent = new Intent(context, AgreementActivity.class);

        intent.putExtra("type", "privacy");

        context.startActivity(intent);
    }

    @Override
    public void updateDrawState(TextPaint ds) {

        // The superclass runs first so that the color and underline set below override its
        // defaults.
        super.updateDrawState(ds);

        int color = this.activity.getResources().getColor(android.R.color.holo_blue_dark);

        ds.setColor(color);
        ds.setUnderlineText(true);

    }
}
