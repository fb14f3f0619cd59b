/*
 * Contract that SmartConfigTask fulfils: set broadcast and the listener before execute, which
 * blocks, and call stop from another thread to end the run early.
 */
package net.smartconfig;

import java.util.List;

/**
 * One SmartConfig run: hands the router's Wi-Fi to devices that are not on the network yet.
 */
public interface SmartConfigRunner {

	void setBroadcast(boolean broadcast);

	void setResultListener(SmartConfigListener listener);

	/**
	 * Blocks until expectedCount devices have answered (any number when it is 0 or less), stop()
	 * is called, or the run times out. With no answer the list holds one failed result.
	 */
	List<SmartConfigResult> execute(int expectedCount);

	void stop();
}
