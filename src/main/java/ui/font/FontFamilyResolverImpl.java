/*
 * Font family resolver whose constructor reads selected font defaults according to bits of
 * defaultsMask and always creates a ContextFontLoader.
 */
package ui.font;

import app.report.DataReportClient;

public final class FontFamilyResolverImpl implements FontFamilyResolver {

    public FontFamilyResolverImpl(ContextFontLoader fontLoader, AndroidFontResolveInterceptor fontResolveInterceptor, DataReportClient adapter, FontResolverInitializer fontResourceInterceptor, int defaultsMask) {
        // The bits tested are 2, 4 and 8. Mask 28 (4+8+16) from createFontResolver takes the 4 and
        // 8 branches; mask 18 (16+2) from emptyCacheFontFamilyResolver takes only the 2 branch.
        if ((defaultsMask & 2) != 0) {
            RallyEventFilter settings = FontConfig.defaultSettings;
            RallyEventFilter filter = RallyEventFilter.instance;
        }
        if ((defaultsMask & 4) != 0) {
            DataReportClient instance = FontDefaults.weight3Fallback;
        }
        if ((defaultsMask & 8) != 0) {
            new FontResolverInitializer(FontDefaults.weight1Fallback);
        }
        new ContextFontLoader(1);
    }

}
