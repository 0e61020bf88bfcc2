/*
 * Callbacks that report the outcomes of enabling, disabling or failing do-not-disturb, and that
 * pass on the switch status.
 */
package com.elvalio.itelmobiledialer.did;

public interface OnDoNotDisturbListener
{
	void onEnable(boolean success);
	void onDisable(boolean success);
	void onFailed(boolean status);

	void setSwitchStatus(String status);
}
