package com.ws.wbem.jserver.utils;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.DaemonThreadFactory;
import com.ws.wbem.jserver.JServerProperties;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to execute a group of calls in parallel as requested by
 * a WBEM client.
 */
public class WBEMExecutor implements Runnable {
	private final CloseableAddableIterator<?> mCAIterator;
	private final ArrayList<Callable<Boolean>> mCallableList;
	private final LinkedList<Future<Boolean>> mFutureList;
	private final ExecutorService mExecuter;
	private final ExecutorService mProviderPool;
	private final ExecutorCompletionService<Boolean> mCompletionService;
	
	private static AtomicInteger sequence = new AtomicInteger();
	private final int mSeqNum;
	
	private int mNumberSubmitted;
	
	/**
	 * Constructor
	 * @param executer executor used to reschedule this object until all calls are done
	 * @param calls the calls to run in parallel
	 * @param iterator the iterator to mark done once all calls have completed
	 */
	public WBEMExecutor(ExecutorService executer,
			ArrayList<Callable<Boolean>> calls, 
			CloseableAddableIterator<?> iterator) {
		mExecuter = executer;
		mCallableList = calls;
		mNumberSubmitted = mCallableList.size();
		mCAIterator = iterator;
		mFutureList = new LinkedList<Future<Boolean>> ();
		
		mSeqNum = sequence.addAndGet(1);
		int numResultThreads;
		try {
			numResultThreads = Integer
					.parseInt(JServerProperties.getNumberProviderThreads());
		} catch (NumberFormatException nfe) {
			numResultThreads = 10;
		}
		mProviderPool = Executors.newFixedThreadPool(
				mNumberSubmitted < numResultThreads ? Math.max(1, mNumberSubmitted) : numResultThreads,
				new DaemonThreadFactory());
		
		((ThreadPoolExecutor)mProviderPool).setKeepAliveTime(1, TimeUnit.SECONDS);
		((ThreadPoolExecutor)mProviderPool).allowCoreThreadTimeOut(true);
		((ThreadPoolExecutor)mProviderPool).setCorePoolSize(0);

		mCompletionService = new ExecutorCompletionService<Boolean>(mProviderPool);
	}
	
	private int checkFutureList() {
		Future<Boolean> f;
		while (null != (f = mFutureList.poll())) {
			try {
				f.get(500, TimeUnit.MILLISECONDS);
			} catch (TimeoutException e) {
				mFutureList.offer(f);
				break;
			} catch (ExecutionException | CancellationException e) {
				// a task that failed or was cancelled is done
				Logger.getLogger("com.ws.wbem.jserver").log(Level.SEVERE,
						"Exception getting results", e);
			} catch (Throwable e) {
				mFutureList.offer(f);
				break;
			} 
		}
		
		return mFutureList.size();
	}
	
	/**
	 * This method will return a boolean value indicating whether or not the
	 * entire list has completed processing
	 * @return <code>true</code> if all processing has completed <BR>
	 * <code>false</code> if there are still threads running
	 */
	private boolean isCompleted() {
		boolean retVal = false;
		int itemsRead = 0;
		
		try {
			if (0 == checkFutureList()) {
				//earlier timed-out futures have completed, so poll for
				//newly finished ones
				Future<Boolean> f;
				for (int i = 0; i < mNumberSubmitted; i++) {
					f = null;
					
					try {
						f = mCompletionService.poll(500, TimeUnit.MILLISECONDS);
						if (null != f) {
							++itemsRead;
							//will throw execution exception
							//if task failed
							f.get(500, TimeUnit.MILLISECONDS);
						}	
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					} catch (ExecutionException e) {
						Logger.getLogger("com.ws.wbem.jserver").log(Level.SEVERE,
								"Exception getting results", e);
					} catch (TimeoutException e) {
						mFutureList.offer(f);
					}
				}
			}
		} catch (Throwable e1) {
			Logger.getLogger("com.ws.wbem.jserver").log(Level.SEVERE,
					"Unexpected exception getting results", e1);
		} finally {
			mNumberSubmitted -= itemsRead;
			
			if (0 >= mNumberSubmitted && mFutureList.isEmpty()) {
				retVal = true;
				
				mCAIterator.done();
			}
		}
		
		return retVal;
	}

	@Override
	public void run() {
		Thread thisThread = Thread.currentThread();
		StringBuilder threadName = new StringBuilder(
				thisThread.getThreadGroup().getName())
			.append(":WBEMExecutor - ").append(mSeqNum);
		thisThread.setName(threadName.toString());
		
		try {
			if (!mCallableList.isEmpty()){
				submitThreads();
				mProviderPool.shutdown();
			}
			
			if (!isCompleted()) {
				mExecuter.execute(this);
			} 
			
		} catch (Throwable e) {
			Logger.getLogger("com.ws.wbem.jserver").log(Level.SEVERE,
					"An error occurred processing call list: " + mFutureList, e);
			return;
		} finally {
			thisThread.setName(threadName.append(" - idle").toString());
		}
	}
	
	private void submitThreads() {
		try {
			for (Callable<Boolean> c : mCallableList) {
				mCompletionService.submit(c);
			}
			
			mCallableList.clear();
		} catch (Throwable e) {
			Logger.getLogger("com.ws.wbem.jserver").log(Level.SEVERE,
					"Unexpected exception getting results", e);
		} 
	}
}
