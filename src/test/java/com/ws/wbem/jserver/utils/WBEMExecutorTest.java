/*
 * Checks that WBEMExecutor, given no callables, finishes run at once and leaves its output
 * iterator empty.
 */
package com.ws.wbem.jserver.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ws.wbem.CloseableAddableIterator;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

/**
 * The executor that runs the calls of one request in parallel.
 */
class WBEMExecutorTest {

	@Test
	void anEmptyCallListIsDoneAtOnce() {
		CloseableAddableIterator<Object> out = new CloseableAddableIterator<Object>();
		// A single-thread executor with an empty task list must return from run without blocking.
		new WBEMExecutor(Executors.newSingleThreadExecutor(), new ArrayList<Callable<Boolean>>(), out).run();
		assertFalse(out.hasNext());
	}
}
