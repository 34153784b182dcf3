/*
 * One Consumer shared by several screens. kind fixes the class of target and extra and the type of
 * the accepted value: kind 0 takes a Boolean, kind 3 a UserProfileResp, and most other kinds a
 * String. A mismatch throws ClassCastException only when accept runs, not at construction.
 */
package com.lanreto.ralvovel.view;

import android.net.Uri;
import android.view.View;

import com.lanreto.ralvovel.api.resp.UserProfileResp;

import shared.SharedActivityHolder;

import java.util.function.Consumer;

public final class MultiConsumer implements Consumer {
    public final int kind;
    public final Object target;
    public final Object extra;

    public MultiConsumer(int i, Object obj, Object extraObj) {
        this.kind = i;
        this.target = obj;
        this.extra = extraObj;
    }

    @Override
    public final void accept(Object obj) {
        switch (this.kind) {
            case 0:
                RecordAdapter.HeaderViewHolder.onHeaderFlagResult((RecordAdapter.HeaderViewHolder) this.target, (View) this.extra, (Boolean) obj);
                return;
            case 1:
                Camera2VideoActivity.onStringResult((Camera2VideoActivity) this.target, (String) this.extra, (String) obj);
                return;
            case 2:
                HomeActivity.onStringResult((HomeActivity) this.target, (String) this.extra, (String) obj);
                return;
            case 3:
                PersonalProfileActivity.onProfileUpdated((PersonalProfileActivity) this.target, (Uri) this.extra, (UserProfileResp) obj);
                return;
            case 4:
                RecordActivity.onStringResult((RecordActivity) this.target, (String) this.extra, (String) obj);
                return;
            case 5:
                // Kind 5 passes the value uncast, so onHolderResult receives any object type.
                VideoDetailActivity.onHolderResult((VideoDetailActivity) this.target, (SharedActivityHolder) this.extra, obj);
                return;
            // Every kind outside 0 to 5 ends here and needs a VideoPlayActivity target.
            default:
                VideoPlayActivity.onStringResult((VideoPlayActivity) this.target, (String) this.extra, (String) obj);
                return;
        }
    }
}
