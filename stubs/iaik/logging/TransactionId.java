// Stand-in for IAIK's TransactionId: names the transaction that a PKI call belongs to.
package iaik.logging;

public interface TransactionId {
}
