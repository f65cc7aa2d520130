package com.ws.wbem.jserver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.EnumerateResponse;

import com.ws.wbem.CloseableAddableIterator;

/**
 * The open pull enumerations: each enumeration context names an OperationInfo, which an
 * OperationsTimeoutTask closes and forgets once the client has not pulled for the operation
 * timeout.
 */
class PullOperations {
	private final Map<String, OperationInfo> mOperations = new HashMap<String, OperationInfo>();
	private final ScheduledThreadPoolExecutor mTimer =
		new ScheduledThreadPoolExecutor(1, new DaemonThreadFactory());

	PullOperations() {
		mTimer.setRemoveOnCancelPolicy(true);
	}
	/**
	 * Opens an enumeration over the iterator and hands out its first chunk.
	 * @param maxObjectCount the most instances in the first chunk (null = none)
	 * @param timeout seconds the context lives without a pull
	 */
	public EnumerateResponse<CIMInstance> openInstanceWithPathEnumeration(
		CloseableIterator<CIMInstance> iterator, UnsignedInteger32 maxObjectCount, UnsignedInteger32 timeout)
		throws WBEMException
	{
		PullOperation op = new PullOperation(iterator, timeout.longValue());
		return nextChunk(UUID.randomUUID().toString(), op, maxObjectCount);
	}
	/**
	 * Hands out the next chunk of an open enumeration. The CIM-XML handler writes only the
	 * instances for a PullInstances, so both types get the same instances.
	 */
	public EnumerateResponse<CIMInstance> getMaxObjects(CIMObjectPath path, String context,
		UnsignedInteger32 maxObjects, OperationIteratorType type) throws WBEMException
	{
		PullOperation op;
		synchronized(mOperations)
		{
			op = (PullOperation)mOperations.get(context);
			// A timeout task that has started is about to close the enumeration.
			if(null == op || !op.mTimeoutTask.cancel(false))
				throw getInvalidContextException(path, context);
		}
		op.refreshTimeout();
		return nextChunk(context, op, maxObjects);
	}
	public void closeEnumeration(CIMObjectPath path, String context) throws WBEMException
	{
		PullOperation op;
		synchronized(mOperations)
		{
			op = (PullOperation)mOperations.remove(context);
		}
		if(null == op)
			throw getInvalidContextException(path, context);
		op.mTimeoutTask.cancel(false);
		op.close();
	}
	/**
	 * Takes the next chunk; keeps the enumeration (with a new timeout) while more may come,
	 * else forgets it and throws the producer's failure, if any.
	 */
	private EnumerateResponse<CIMInstance> nextChunk(String context, PullOperation op,
		UnsignedInteger32 maxObjects) throws WBEMException
	{
		List<CIMInstance> chunk = op.getInstances(null == maxObjects ? 0 : maxObjects.intValue());
		boolean end = op.isDone();
		synchronized(mOperations)
		{
			if(end)
			{
				mOperations.remove(context);
			}
			else
			{
				mOperations.put(context, op);
				op.mTimeoutTask = mTimer.schedule(new OperationsTimeoutTask(context, mOperations),
					op.getTimeout(), TimeUnit.MILLISECONDS);
			}
		}
		if(!end)
			return new EnumerateResponse<CIMInstance>(context,
				new CloseableAddableIterator<CIMInstance>(chunk), false);
		op.close();
		if(null != op.mIterator.getWBEMException())
			throw op.mIterator.getWBEMException();
		return new EnumerateResponse<CIMInstance>(null, new CloseableAddableIterator<CIMInstance>(chunk), true);
	}
	private static WBEMException getInvalidContextException(CIMObjectPath path, String context)
	{
		return new WBEMException(WBEMException.CIM_ERR_INVALID_ENUMERATION_CONTEXT,
			"Invalid enumeration context " + context + " for " + path);
	}
	/**
	 * An OperationInfo that keeps its iterator (for the producer's failure) and its timeout task.
	 */
	private static final class PullOperation extends OperationInfo {
		private final CloseableIterator<CIMInstance> mIterator;
		private ScheduledFuture<?> mTimeoutTask;
		PullOperation(CloseableIterator<CIMInstance> iterator, long timeout)
		{
			super(iterator, OperationIteratorType.INSTANCEWITHPATH, timeout);
			mIterator = iterator;
		}
	}
}
