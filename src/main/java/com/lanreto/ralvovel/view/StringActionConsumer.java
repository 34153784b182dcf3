package com.lanreto.ralvovel.view;

import java.util.function.Consumer;

/**
 * Mode 0 delivers the string through AboutActivity, and any other mode through HomeActivity. A
 * non-String argument fails the cast.
 */
public final class StringActionConsumer implements Consumer {
    public final int mode;
    public final Consumer consumer;

    public StringActionConsumer(Consumer consumer, int mode) {
        this.mode = mode;
        this.consumer = consumer;
    }

    @Override
    public void accept(Object str) {
        switch (mode) {
            case 0:
                AboutActivity.deliverResult(consumer, (String) str);
                break;
            default:
                HomeActivity.acceptUpdateVersion(consumer, (String) str);
                break;
        }
    }
}
