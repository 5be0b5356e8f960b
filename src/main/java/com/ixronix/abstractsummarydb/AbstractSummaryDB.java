/*
 * Base for exporters: sumary produces the data and syncFinish takes the remote's outcome.
 */
package com.ixronix.abstractsummarydb;

public abstract class AbstractSummaryDB {
	public boolean initizalize() {
		return true;
	}

	public abstract boolean sumary();
	
	public abstract void syncFinish(boolean success, String response);
}
