// Stand-in of the form platform: begins transactions of the in-memory store.
package kd.bos.db.tx;

public class TX {

	public static TXHandle required() {
		return new TXHandle();
	}
}
