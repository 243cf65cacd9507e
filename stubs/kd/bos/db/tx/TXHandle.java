// Stand-in of the form platform: a transaction of the in-memory store; a rollback restores the
// store as it was when the transaction began.
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {

	private final Map<String, Map<Object, Map<String, Object>>> snapshot = DB.snapshot();
	private boolean rollback;

	public void markRollback() {
		rollback = true;
	}

	@Override
	public void close() {
		if (rollback) {
			DB.restore(snapshot);
		}
	}
}
