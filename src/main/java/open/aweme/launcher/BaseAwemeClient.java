/*
 * Base for clients bound to one caller activity under a client key. It builds the share and
 * common-ability implementations from the application context, and maps request types 1, 2 and 3
 * to the auth, share and common-ability data handlers.
 */
package open.aweme.launcher;

import android.app.Activity;

import com.bytedance.sdk.open.aweme.authorize.AuthImpl;
import com.bytedance.sdk.open.aweme.authorize.handler.SendAuthDataHandler;
import com.bytedance.sdk.open.aweme.commonability.CommonAbilityDataHandler;
import com.bytedance.sdk.open.aweme.commonability.CommonAbilityImpl;
import com.bytedance.sdk.open.aweme.share.ShareDataHandler;
import com.bytedance.sdk.open.aweme.share.ShareImpl;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public abstract class BaseAwemeClient {
    public final String clientKey;
    /**
     * Weak, so the client does not keep the activity alive; get() can return null once the
     * activity has been collected.
     */
    public final WeakReference<Activity> activityRef;
    public final CommonAbilityImpl commonAbilityImpl;
    public final ShareImpl shareImpl;
    public final HashMap handlers = new HashMap<>(4);

    public BaseAwemeClient(Activity activity, String clientKey) {
        this.activityRef = new WeakReference<>(activity);
        this.clientKey = clientKey;
        new AuthImpl(clientKey);
        this.shareImpl = new ShareImpl(activity.getApplicationContext(), clientKey);
        this.commonAbilityImpl = new CommonAbilityImpl(activity.getApplicationContext(), clientKey);
        this.handlers.put(1, new SendAuthDataHandler());
        this.handlers.put(2, new ShareDataHandler());
        this.handlers.put(3, new CommonAbilityDataHandler());
    }
}
