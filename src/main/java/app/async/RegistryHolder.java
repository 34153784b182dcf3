package app.async;

import app.ordering.KeyOrdering;

public abstract class RegistryHolder {

    /**
     * Assigned once, only after ExceptionFactory's static state has been initialized.
     */
    public static final ListenerRegistry registry;

    static {
        // Reading the comparator makes sure ExceptionFactory is initialized first.
        KeyOrdering comparator = ExceptionFactory.comparator;
        registry = ListenerRegistry.INSTANCE;
    }

}
