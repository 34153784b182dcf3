/*
 * Holds the shared preference handles and serves as the Retrofit callback for the member-detail
 * request. A successful answer stores the member and the current time in UserCache, clears
 * TennisApp's refresh flag and passes the member to the delegate. Any other answer, and any
 * transport failure, passes null instead. The delegate must be set to a Consumer<MemberResp>
 * before a response arrives.
 */
package app.session;

import android.content.SharedPreferences;

import com.lanreto.ralvovel.TennisApp;
import com.lanreto.ralvovel.api.resp.BaseResult;
import com.lanreto.ralvovel.api.resp.MemberResp;

import java.util.function.Consumer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds the app's one SharedPreferences object. Callers read and write it as prefs, target and
 * preferences; TennisApp assigns the same object to all three. Kind 25 is the member-detail
 * callback that fills UserCache's member cache.
 */
public class AppHelper implements Callback<BaseResult<MemberResp>> {
    /**
     * Singleton returned by getInstance; it stays null until something assigns it.
     */
    public static AppHelper instance;

    public final int kind;
    public boolean flag;
    public Object delegate;
    public Object target;
    public Object prefs;
    public Object preferences;

    public AppHelper(int kind, boolean flag) {
        this.kind = kind;
        this.flag = flag;
    }

    public AppHelper(Object delegate, int kind) {
        this.kind = kind;
        this.delegate = delegate;
    }

    public AppHelper(int kind) {
        this.kind = kind;
    }

    public static AppHelper getInstance() {
        return instance;
    }

    /**
     * Removes the release token and its expiry time in one asynchronous apply; preferences must
     * already hold a SharedPreferences.
     */
    public void clearTokens() {
        ((SharedPreferences) preferences).edit()
                .remove("tennis_token_release")
                .remove("tennis_expire_time_release")
                .apply();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onResponse(Call<BaseResult<MemberResp>> call, Response<BaseResult<MemberResp>> response) {
        // The delegate is cast without a check, so it must be a Consumer<MemberResp>; it is called
        // once per response, with the member or with null.
        Consumer<MemberResp> callback = (Consumer<MemberResp>) delegate;
        BaseResult<MemberResp> body = response.body();
        if (body != null && body.ifSuccess()) {
            // The member and its time are cached before the consumer runs, so the consumer already
            // sees the fresh member in UserCache.
            UserCache.cachedMember = body.getData();
            UserCache.cachedMemberTime = System.currentTimeMillis();
            TennisApp.refreshMemberInfo = false;
            callback.accept(body.getData());
        } else {
            callback.accept(null);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onFailure(Call<BaseResult<MemberResp>> call, Throwable t) {
        ((Consumer<MemberResp>) delegate).accept(null);
    }
}
