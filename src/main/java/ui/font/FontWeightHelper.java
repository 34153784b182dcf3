/*
 * Singleton that reads fontWeightAdjustment from a context's current configuration. The field
 * exists only from API 31, so callers such as FontResolverFactory check the SDK level first.
 */
package ui.font;

import android.content.Context;
import android.content.res.Configuration;

public final class FontWeightHelper {

    public static final FontWeightHelper instance = new FontWeightHelper();

    public final int fontWeightAdjustment(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        int fontWeightAdjustment = configuration.fontWeightAdjustment;
        return fontWeightAdjustment;
    }

}
