/*
 * Callback that receives each device's result while a SmartConfig run is still going.
 */
package net.smartconfig;

/**
 * Told of each device that answers a SmartConfig run, as it answers.
 */
public interface SmartConfigListener {

	void onResult(SmartConfigResult result);
}
