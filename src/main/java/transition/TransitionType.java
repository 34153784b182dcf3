package transition;

/**
 * Transition between exported clips. MONTH inserts the year/month clip between summary rallies;
 * NONE inserts nothing. FADE, SLIDE and WIPE are the effects VideoExportHelper applies.
 */
public enum TransitionType {
    NONE,
    FADE,
    SLIDE,
    WIPE,
    MONTH
}
