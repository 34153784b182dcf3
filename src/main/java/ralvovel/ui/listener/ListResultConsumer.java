/*
 * Callback that takes a list result and hands it to the main activity's ad display; kind 0 and
 * every other kind call showAds in the same way.
 */
package ralvovel.ui.listener;

import com.lanreto.ralvovel.MainActivity;

import java.util.List;
import java.util.function.Consumer;

public final class ListResultConsumer implements Consumer {
    public final int kind;
    public final MainActivity activity;

    public ListResultConsumer(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
    @Override
    public final void accept(Object arg) {

        MainActivity activity = this.activity;
        int kind = this.kind;

        // The argument must be a List; any other type throws ClassCastException here.
        List list = (java.util.List) arg;

        switch (kind) {
            case 0:

                activity.showAds(list);

                break;
            default:

                activity.showAds(list);

                break;
        }
    }
}
