/*
 * Holds two shared DataReportClient instances, kinds 3 and 1, created once at class initialization
 * and read by the font resolver as fallbacks.
 */
package ui.font;

import app.report.DataReportClient;

public abstract class FontDefaults {

    public static final DataReportClient weight3Fallback;
    public static final DataReportClient weight1Fallback;

    static {
        weight3Fallback = new DataReportClient(3);
        weight1Fallback = new DataReportClient(1);
    }

}
