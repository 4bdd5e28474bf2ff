/*
 * Stand-in of the host platform's transaction handle (see TX).
 */
package kd.bos.db.tx;

import kd.bos.stub.Store;

/**
 * 事务句柄替身
 */
public class TXHandle implements AutoCloseable {

    private final String snapshot;
    private boolean rollback;

    TXHandle(String snapshot) {
        this.snapshot = snapshot;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.restore(snapshot);
        }
    }
}
