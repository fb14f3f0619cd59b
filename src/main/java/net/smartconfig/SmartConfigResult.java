/*
 * Immutable value built by the task. A found device has succeed true and a hex BSSID; a failed run
 * has a null BSSID, with cancelled telling whether stop() was called.
 */
package net.smartconfig;

/**
 * A device's answer to a SmartConfig run, or the failure of a run that no device answered.
 */
public class SmartConfigResult {

	private final boolean succeed;
	private final boolean cancelled;
	private final String bssid;

	public SmartConfigResult(boolean succeed, boolean cancelled, String bssid) {
		this.succeed = succeed;
		this.cancelled = cancelled;
		this.bssid = bssid;
	}

	public boolean isSucceed() {
		return succeed;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/** The device's BSSID as hex text, e.g. "a4cf12003b01". */
	public String getBssid() {
		return bssid;
	}
}
