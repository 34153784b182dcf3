/*
 * Returns a SummaryRallyResp's capture time, usable as a key extractor; any other argument type
 * throws ClassCastException.
 */
package com.lanreto.ralvovel.utils;

import com.lanreto.ralvovel.api.resp.SummaryRallyResp;

import java.util.function.Function;

public final class CaptureTimeExtractor implements Function {
    @Override
    public final Object apply(Object obj) {
        return ((SummaryRallyResp) obj).getCaptureTime();
    }
}
