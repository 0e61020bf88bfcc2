/*
 * Callback through which report work returns a numeric state code.
 */
package com.elvalio.itelmobiledialer.recharge.report;

public interface ReportInterface {
	public void callback(int state);
}
