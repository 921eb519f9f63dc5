// Stand-in for IAIK's TransactionIdImpl: a transaction id made from a string.
package iaik.logging.impl;

import iaik.logging.TransactionId;

public class TransactionIdImpl implements TransactionId {

	public TransactionIdImpl(String id) {
	}
}
