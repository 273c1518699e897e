/*
 * Puts three transaction values into the log4j MDC, which is kept per thread, so every log line of
 * the request thread can print them. Each addTransactionInfo is paired with discardTransactionInfo
 * on the same thread; otherwise a pooled thread carries the values into its next request.
 */
package com.telnelio.edsa.rest.service.log;

import org.apache.log4j.MDC;

/**
 * Keeps the transaction information of the current request in the log4j MDC, so every log line
 * of the request can print it (%X{eDSATransId}, %X{extTransId}, %X{tenantOrAgent}).
 */
public final class MutualDiagnosticLogUtils {

	private static final String EDSA_TRANS_ID = "eDSATransId";
	private static final String EXT_TRANS_ID = "extTransId";
	private static final String TENANT_OR_AGENT = "tenantOrAgent";

	/**
	 * Sets the transaction information of this thread, replacing any earlier one.
	 */
	public final void addTransactionInfo(final String eDSATransId, final String extTransId,
			final String tenantOrAgent) {
		put(EDSA_TRANS_ID, eDSATransId);
		put(EXT_TRANS_ID, extTransId);
		put(TENANT_OR_AGENT, tenantOrAgent);
	}

	/**
	 * Removes the transaction information of this thread.
	 */
	public final void discardTransactionInfo() {
		MDC.remove(EDSA_TRANS_ID);
		MDC.remove(EXT_TRANS_ID);
		MDC.remove(TENANT_OR_AGENT);
	}

	// The MDC holds no null values.
	private final void put(final String key, final String value) {
		// A null argument clears the key, so a value left from an earlier call is not printed with
		// the new transaction.
		if (value != null) {
			MDC.put(key, value);
		} else {
			MDC.remove(key);
		}
	}
}
