/*
 * Base type for the pool's Runnable tasks; it only redeclares run as abstract, so each subclass
 * has to supply it.
 */
package com.litesuits.android.async;

public abstract class ThreadPoolTask implements Runnable {
	
	@Override
	public abstract void run();
}
