// Stand-in for IAIK's TransactionIdImpl: a transaction id made from a string.
package iaik.logging.impl;

import iaik.logging.TransactionId;

public class TransactionIdImpl implements TransactionId {

	private final String id;

	public TransactionIdImpl(String id) {
		this.id = id;
	}

	public String toString() {
		return id;
	}
}
