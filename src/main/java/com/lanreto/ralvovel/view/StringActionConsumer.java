package com.lanreto.ralvovel.view;

import java.util.function.Consumer;

/**
 * Delivers the string to the wrapped consumer: mode 0 is AboutActivity's, any other mode
 * HomeActivity's. A non-String argument fails the cast.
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
                consumer.accept((String) str);
                break;
            default:
                consumer.accept((String) str);
                break;
        }
    }
}
