package com.ws.wbem;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeoutException;

import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

/**
 * The hand-over between the threads that produce results (add, done, setException) and the one
 * that consumes them (hasNext, next, close).
 * <P>
 * With a queue limit, add() waits while the queue is full until the consumer takes an item or
 * closes the iterator: a pull consumer comes back only at the next pull, up to the operation
 * timeout, and closes the iterator when it gives up. hasNext() waits up to the timeout for the
 * next item; when none came, the consumer gives up: the iterator closes with a failure, so the
 * producers stop.
 */
public class CloseableAddableIterator<E> implements CloseableIterator<E> {
	private final ArrayDeque<E> mQueue = new ArrayDeque<E>();
	private final long mTimeoutMillis;
	private final int mMaxQueued;
	private boolean mDone;
	private boolean mClosed;
	private WBEMException mException;

	/** Waits without a time limit and queues without limit. */
	public CloseableAddableIterator() {
		this(0L, 0);
	}
	/**
	 * @param timeoutSeconds how long hasNext() waits for the next item; 0 = no limit
	 */
	public CloseableAddableIterator(long timeoutSeconds) {
		this(timeoutSeconds, 0);
	}
	/**
	 * @param timeoutSeconds how long hasNext() waits for the next item; 0 = no limit
	 * @param maxQueued the most items queued before add() waits; 0 or less = no limit
	 */
	public CloseableAddableIterator(long timeoutSeconds, int maxQueued) {
		mTimeoutMillis = timeoutSeconds * 1000;
		mMaxQueued = maxQueued;
	}
	/** An iterator over the items, already done. */
	public CloseableAddableIterator(Collection<? extends E> items) {
		this(items.iterator());
	}
	/** An iterator over the items left in the iterator, already done. */
	public CloseableAddableIterator(Iterator<? extends E> items) {
		this(0L, 0);
		while (items.hasNext())
			mQueue.add(items.next());
		mDone = true;
	}
	/**
	 * Queues the item, waiting while the queue is full.
	 * @throws WBEMException when the iterator is (or becomes) closed
	 */
	public synchronized void add(E item) throws WBEMException {
		try {
			while (!mClosed && 0 < mMaxQueued && mQueue.size() >= mMaxQueued)
				wait();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Interrupted while handing over results",
				null, e);
		}
		if (mClosed)
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "The consumer of the results has stopped");
		mQueue.add(item);
		notifyAll();
	}
	/** The producers have added everything. */
	public synchronized void done() {
		mDone = true;
		notifyAll();
	}
	public synchronized boolean isClosed() {
		return mClosed;
	}
	/** Records the producer's failure (the first one is kept); the consumer sees it once the items run out. */
	public synchronized void setException(WBEMException e) {
		if (null == mException)
			mException = e;
		notifyAll();
	}
	/** Drops the queued items and stops the producers. */
	@Override
	public synchronized void close() {
		mClosed = true;
		mQueue.clear();
		notifyAll();
	}
	@Override
	public synchronized boolean hasNext() {
		try {
			return hasNext(mTimeoutMillis);
		} catch (TimeoutException e) {
			setException(new WBEMException(WBEMException.CIM_ERR_FAILED,
				"No result arrived within " + mTimeoutMillis / 1000 + " seconds"));
			close();
			return false;
		}
	}
	/**
	 * Waits at most timeoutMillis (0 = no limit) for the next item or the end.
	 * @throws TimeoutException when nothing arrived in time and the producers are not finished
	 */
	@Override
	public synchronized boolean hasNext(long timeoutMillis) throws TimeoutException {
		long end = System.currentTimeMillis() + timeoutMillis;
		try {
			while (!isDone() && mQueue.isEmpty()) {
				long left = end - System.currentTimeMillis();
				if (0 < timeoutMillis && 0 >= left)
					throw new TimeoutException();
				wait(0 < timeoutMillis ? left : 0);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new TimeoutException("Interrupted");
		}
		return !mQueue.isEmpty();
	}
	@Override
	public synchronized E next() {
		if (!hasNext())
			throw new NoSuchElementException();
		E item = mQueue.poll();
		notifyAll();
		return item;
	}
	/** Nothing is left and nothing more will come. */
	@Override
	public synchronized boolean isDone() {
		return mQueue.isEmpty() && (mDone || mClosed || null != mException);
	}
	@Override
	public synchronized WBEMException getWBEMException() {
		return mException;
	}
}
