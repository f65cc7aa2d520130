/*
 * Exercises CloseableAddableIterator as a handoff between a producer thread that calls add and
 * done and a consumer that calls hasNext and next. The tests check three things. A bounded queue
 * blocks the producer until the consumer takes an item or closes the iterator. An exception set by
 * the producer reaches the consumer only after the queued items are drained. A consumer wait that
 * runs out fails the iterator, and later adds then throw.
 */
package com.ws.wbem;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import javax.wbem.WBEMException;

import org.junit.jupiter.api.Test;

class CloseableAddableIteratorTest {
	/** Starts a producer that adds 2 and then finishes; whatever add throws is kept. */
	private static Thread produce(CloseableAddableIterator<Integer> it, AtomicReference<WBEMException> failure) {
		// The producer needs its own thread because add blocks while the bounded queue is full,
		// and the reference carries its exception back to the test thread.
		Thread t = new Thread(() -> {
			try {
				it.add(2);
				it.done();
			} catch (WBEMException e) {
				failure.set(e);
			}
		});
		t.start();
		return t;
	}
	@Test
	void boundedAddWaitsUntilTheConsumerTakesOrCloses() throws Exception {
		// The second argument bounds the queue to one item, so with 1 already queued the
		// producer's add(2) blocks, as the isAlive check after 300 ms shows.
		CloseableAddableIterator<Integer> it = new CloseableAddableIterator<>(5L, 1);
		AtomicReference<WBEMException> failure = new AtomicReference<>();
		it.add(1);
		Thread producer = produce(it, failure);
		producer.join(300);
		assertTrue(producer.isAlive());
		assertEquals(1, it.next());
		producer.join(2000);
		assertEquals(2, it.next());
		assertFalse(it.hasNext());
		assertTrue(it.isDone());
		assertNull(failure.get());

		CloseableAddableIterator<Integer> closed = new CloseableAddableIterator<>(5L, 1);
		closed.add(1);
		producer = produce(closed, failure);
		producer.join(300);
		// Closing while the producer is blocked makes its add throw instead of waiting on, which
		// is why failure is set afterwards.
		closed.close();
		producer.join(2000);
		assertNotNull(failure.get());
		assertFalse(closed.hasNext());
	}
	@Test
	void producerFailureReachesTheConsumerAfterTheQueuedItems() throws Exception {
		CloseableAddableIterator<Integer> it = new CloseableAddableIterator<>(5L);
		WBEMException e = new WBEMException(WBEMException.CIM_ERR_NOT_FOUND);
		it.add(1);
		it.setException(e);
		assertEquals(1, it.next());
		assertFalse(it.hasNext());
		assertSame(e, it.getWBEMException());
	}
	@Test
	void consumerWaitsAreBounded() throws Exception {
		CloseableAddableIterator<Integer> it = new CloseableAddableIterator<>(1L);
		assertThrows(TimeoutException.class, () -> it.hasNext(100));
		assertFalse(it.isClosed());
		// hasNext() gives up after the timeout: a failure, and the producers are stopped
		assertFalse(it.hasNext());
		assertEquals(WBEMException.CIM_ERR_FAILED, it.getWBEMException().getID());
		assertThrows(WBEMException.class, () -> it.add(1));
	}
}
