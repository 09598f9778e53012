package com.alrevel.management.managers;

import com.alrevel.management.types.Status;
import com.alrevel.management.types.Transaction;

import java.util.List;

/**
 * Steps through one project's test sequence an entry at a time. Both next overloads return null
 * once the sequence is done, so callers must check the result before using it.
 */
public interface TransactionManager {
	/**
	 * Sets the last entry of the transaction.
	 * @param transaction  The value to set for the last value.
	 */
	void         setLast    (Transaction transaction);
	
	/**
	 * Returns the last entry of the transaction.
	 * @return  The last entry.
	 */
	Transaction  last       ();
	
	/**
	 * Moves to the next entry of the test sequence.
	 * @return  The next entry, or null if transaction is complete.
	 */
	Transaction  next       ();
	
	/**
	 * Sets the next entry for this transaction.
	 * @param newStatus    The target status for this frequency.
	 * @param frequency    The target frequency or null.
	 * @param differential The target differential or null.
	 * @param barometric   The target barometric pressure or null.
	 * @param complete     If the entry is complete.
	 * @return  The next transaction in the set, or null if the sequence is done.
	 */
	Transaction  next       (Status newStatus, String frequency, String differential, String barometric, boolean complete);
	
	/**
	 * Saves the transaction data.
	 * @return The saved transaction.
	 */
	Transaction  save       ();
	
	/**
	 * The full list of transactions in this transaction's project.
	 * @return  A list of transactions in this transaction's project.
	 */
	List<Transaction>  list ();
	
	/**
	 * Removes all managed transactions.
	 * @return  The number of transactions removed.
	 */
	int          removeAll  ();
}
