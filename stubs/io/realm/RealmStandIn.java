package io.realm;

import java.util.concurrent.ExecutionException;

/** Test hooks of the in-memory Realm stand-in: start from empty stores, and wait for async transactions. */
public final class RealmStandIn {
    private RealmStandIn() {
    }

    /** Empties every store and drops its listeners. */
    public static void resetAll() {
        Store.resetAll();
    }

    /** Waits until the async transactions queued so far have run; their callbacks are then on the loopers. */
    public static void awaitAsync() throws InterruptedException, ExecutionException {
        Store.ASYNC.submit(() -> { }).get();
    }
}
