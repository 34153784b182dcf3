/*
 * Handles the answer to a profile request. A successful body with data is stored in UserCache with
 * a timestamp and then passed to the callback. An unsuccessful body, missing data or a network
 * failure all go through toLogin, which clears the cache, restarts at Login if the activity can
 * still start it, and passes null to the callback.
 */
package network;

import android.app.Activity;
import android.content.Intent;

import app.session.UserCache;

import com.lanreto.ralvovel.api.resp.BaseResult;
import com.lanreto.ralvovel.api.resp.UserProfileResp;
import com.lanreto.ralvovel.view.LoginActivity;

import java.util.function.Consumer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The user/profile answer (kind 12): a profile fills UserCache and goes to the callback; anything
 * else clears the cache and sends the user to Login, and the callback gets null.
 */
public class ApiCallback implements Callback<BaseResult<UserProfileResp>> {
    public final int kind;
    private final Consumer<UserProfileResp> callback;
    private final Activity activity;

    public ApiCallback(int kind, Consumer<UserProfileResp> callback, Activity activity) {
        this.kind = kind;
        this.callback = callback;
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<BaseResult<UserProfileResp>> call, Response<BaseResult<UserProfileResp>> response) {
        BaseResult<UserProfileResp> body = response.body();
        // All three checks are needed, because Retrofit gives a null body for non-2xx answers.
        if (body != null && body.ifSuccess() && body.getData() != null) {
            UserCache.cachedUser = body.getData();
            // The timestamp is set together with the user, and toLogin resets it to 0.
            UserCache.cachedUserTime = System.currentTimeMillis();
            callback.accept(body.getData());
        } else {
            toLogin();
        }
    }

    @Override
    public void onFailure(Call<BaseResult<UserProfileResp>> call, Throwable t) {
        toLogin();
    }

    private void toLogin() {
        UserCache.cachedUser = null;
        UserCache.cachedMember = null;
        UserCache.cachedUserTime = 0;
        // A null or finishing activity skips the redirect but still clears the cache.
        if (activity != null && !activity.isFinishing()) {
            Intent intent = new Intent(activity, LoginActivity.class);
            // CLEAR_TASK removes the earlier screens, so Back cannot return to them from Login.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
        }
        // Every failure path ends here after the redirect, so callers of the consumer must handle
        // null.
        callback.accept(null);
    }
}
