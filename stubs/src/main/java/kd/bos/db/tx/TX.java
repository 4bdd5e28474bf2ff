/*
 * Stand-in of the host platform's transactions: requiresNew() snapshots the stand-in store, and a
 * handle marked for rollback restores that snapshot when it closes.
 */
package kd.bos.db.tx;

import kd.bos.stub.Store;

/**
 * 事务替身
 */
public final class TX {

    private TX() {
    }

    public static TXHandle requiresNew() {
        return new TXHandle(Store.snapshot());
    }
}
