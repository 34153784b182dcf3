/*
 * Creates font family resolvers for a context. createFontResolver passes the system font weight
 * adjustment with mask 28, while emptyCacheFontFamilyResolver uses fresh DataReportClient objects
 * with mask 18.
 */
package ui.font;

import android.content.Context;
import android.os.Build;

import app.report.DataReportClient;

public abstract class FontResolverFactory {

    public static final FontFamilyResolverImpl createFontResolver(Context context) {
        ContextFontLoader fontLoader = new ContextFontLoader(context);
        int fontWeightAdjustment;

        // Configuration.fontWeightAdjustment exists only from API 31, so older devices use 0.
        if (Build.VERSION.SDK_INT >= 31) {
            fontWeightAdjustment = FontWeightHelper.instance.fontWeightAdjustment(context);
        } else {
            fontWeightAdjustment = 0;
        }

        return new FontFamilyResolverImpl(fontLoader, new AndroidFontResolveInterceptor(fontWeightAdjustment), null, null, 28);
    }

    public static final FontFamilyResolver emptyCacheFontFamilyResolver(Context context) {
        return new FontFamilyResolverImpl(new ContextFontLoader(context), null, new DataReportClient(3), new FontResolverInitializer(new DataReportClient(1)), 18);
    }

}
