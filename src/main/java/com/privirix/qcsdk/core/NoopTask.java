package com.privirix.qcsdk.core;

/**
 * NoopTask: A Runnable that does nothing.
 */
public class NoopTask implements Runnable {
	/**
	 * The billing argument is accepted but not kept.
	 */
	public NoopTask(GoogleBilling billing) {}

	@Override
	public void run() {}
}
