/*
 * Adapts doWork to Runnable; run drops the Object that doWork returns.
 */
package com.renvalor.framework.executor;

/**
 * A job that runs on a thread of its own: run() does the job's doWork().
 */
public abstract class RunnableJob implements Runnable {

	@Override
	public void run() {
		doWork();
	}

	public abstract Object doWork();
}
