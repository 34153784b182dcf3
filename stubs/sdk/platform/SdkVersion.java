/* Stand-in for a library-internal class that app/session/UserCache.kt names: only the members it uses. */
package platform;

import android.os.Build;

public final class SdkVersion {
    public static final Integer value = Build.VERSION.SDK_INT;
}
