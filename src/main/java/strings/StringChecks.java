package strings;

import android.text.TextUtils;

/**
 * String checks with TextUtils' behaviour: null and "" are both empty.
 */
public final class StringChecks {

    public static boolean isNullOrEmpty(CharSequence s) {
        return TextUtils.isEmpty(s);
    }
}
