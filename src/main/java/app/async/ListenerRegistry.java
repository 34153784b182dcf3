package app.async;

import java.util.concurrent.CopyOnWriteArraySet;

public enum ListenerRegistry {

    // The unique instance of the class.
    INSTANCE;

    /**
     * Copy-on-write, so iteration sees a snapshot and listeners may change while it runs.
     */
    public static final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet();

}
