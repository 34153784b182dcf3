package ui.font;

/**
 * Value object carrying the platform font weight adjustment. Equality, hashing and the text form
 * depend only on that integer, so two interceptors with the same adjustment compare equal and hash
 * alike.
 */
public final class AndroidFontResolveInterceptor implements FontConfig {
    public final int fontWeightAdjustment;

    public AndroidFontResolveInterceptor(int fontWeightAdjustment) {
        this.fontWeightAdjustment = fontWeightAdjustment;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof AndroidFontResolveInterceptor)) return false;

        AndroidFontResolveInterceptor other = (AndroidFontResolveInterceptor) obj;
        return fontWeightAdjustment == other.fontWeightAdjustment;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(fontWeightAdjustment);
    }

    @Override
    public final String toString() {
        // Starts from the class-name prefix and passes the adjustment and a closing parenthesis to
        // a helper to finish the text.
        return androidx.media3.common.a.p(new StringBuilder("AndroidFontResolveInterceptor(fontWeightAdjustment="),
                fontWeightAdjustment, ')');
    }

}
