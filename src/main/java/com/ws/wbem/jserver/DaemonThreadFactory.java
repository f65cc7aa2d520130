package com.ws.wbem.jserver;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Makes the threads of the default factory daemons, so that request and provider threads do
 * not keep the process alive.
 */
public class DaemonThreadFactory implements ThreadFactory {
	private final ThreadFactory mFactory = Executors.defaultThreadFactory();

	@Override
	public Thread newThread(Runnable r) {
		Thread t = mFactory.newThread(r);
		t.setDaemon(true);
		return t;
	}
}
