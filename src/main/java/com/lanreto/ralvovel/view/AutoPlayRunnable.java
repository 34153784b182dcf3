/*
 * Deferred-action runnable for eleven target types; the id fixes both the class the untyped target
 * is cast to and the method run on it. Ids 0 to 4 take classes whose names carry a $ suffix, and
 * ids 5 to 10 take activities. The caller must pair each id with the matching object, or run
 * throws ClassCastException.
 */
package com.lanreto.ralvovel.view;

public final class AutoPlayRunnable implements Runnable {
    // Selects which target's deferred action runs.
    public final int id;
    /**
     * Held as Object so one class serves unrelated target types. Nothing checks it against the id
     * until run casts it.
     */
    public final Object target;

    public AutoPlayRunnable(Object target, int id) {
        this.id = id;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.id) {
            case 0:
                AISummaryActivity$1.runDeferred((AISummaryActivity$1) this.target);
                return;
            case 1:
                Camera2VideoActivity$6.invokeConfigureFailedToast((Camera2VideoActivity$6) this.target);
                return;
            case 2:
                ExportSettingsActivity$1.runDeferred((ExportSettingsActivity$1) this.target);
                return;
            case 3:
                HighlightPreviewActivity$1.runDeferredPlaybackStateChange((HighlightPreviewActivity$1) this.target);
                return;
            case 4:
                MemberSubscribeActivity$1.refreshAndScrollTop((MemberSubscribeActivity$1) this.target);
                return;
            case 5:
                ExportSettingsActivity.setupPreviewIfAlive((ExportSettingsActivity) this.target);
                return;
            case 6:
                HomeActivity.startVideoTrackerInit((HomeActivity) this.target);
                return;
            case 7:
                MemberSubscribeActivity.triggerRefreshPrivilege((MemberSubscribeActivity) this.target);
                return;
            // Ids 8, 9 and the default call instance methods on the target. The other ids pass it
            // to static methods.
            case 8:
                ((VerifyCodeActivity) this.target).focusFirstCodeInput();
                return;
            case 9:
                ((VideoChangeRallyActivity) this.target).tickSeekBar();
                return;
            default:
                ((VideoSlowMarkerActivity) this.target).tick();
                return;
        }
    }
}
