package com.lanreto.ralvovel.utils;

import android.net.Uri;

import androidx.media3.transformer.EditedMediaItem;

import java.util.List;

/**
 * Result of intro video building
 */
class IntroResult {
    /** List of intro items */
    final List<EditedMediaItem> introItems;
    /** Total duration of intro segments in microseconds */
    final long totalIntroDurationUs;
    /** BGM URI for intro audio */
    final Uri bgmUri;
    
    /**
     * Values are stored as given and the list is not copied, so later changes to it show through
     * here.
     */
    public IntroResult(List<EditedMediaItem> introItems, long totalIntroDurationUs, Uri bgmUri) {
        this.introItems = introItems;
        this.totalIntroDurationUs = totalIntroDurationUs;
        this.bgmUri = bgmUri;
    }
}
