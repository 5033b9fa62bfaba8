/*
 * Holds the outcome of one database operation: which AnalyticsDBOperationType ran and the boolean
 * it produced, defaulting to false and null.
 */
package com.dorvilor.analytics.dao;

public class AnalyticsDBResult {

	private boolean result;
	private AnalyticsDBOperationType operationType;

	public boolean isResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public AnalyticsDBOperationType getOperationType() {
		return operationType;
	}

	public void setOperationType(AnalyticsDBOperationType operationType) {
		this.operationType = operationType;
	}

}
