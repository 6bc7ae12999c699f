package com.privirix.sdk.addition;

import java.util.Map;

/**
 * Receives the events AdditionManager.handleEvent passes on: a type, a result code and the data.
 */
public interface IAdditionEventHandle {
	/**
	 * res is the result code handed over by AdditionManager.handleEvent.
	 */
	void handleEvent(String type, int res, Map<String, String> data);
}
