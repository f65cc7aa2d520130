package com.ws.wbem.jserver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import javax.cim.CIMInstance;
import javax.wbem.CloseableIterator;

/**
 * Holds the currently executing operation and the time at which the
 * operation will timeout.
 */
class OperationInfo {
    private final CloseableIterator<CIMInstance> mInstIter;
    private long mEndTime;
    private final long mTimeout;
    private final OperationIteratorType mIteratorType;
    /**
     * timeout is in seconds and kept in milliseconds. For example, 30 becomes 30000, and the
     * deadline counts from construction.
     */
    public OperationInfo(CloseableIterator<CIMInstance> instIter,
                         OperationIteratorType op,
                         long timeout) {
        mTimeout = timeout*1000;
        mEndTime = System.currentTimeMillis()+mTimeout;
        mInstIter = instIter;
        mIteratorType = op;
    }
    public void close() {
        if (null != mInstIter) {
            mInstIter.close();
        }
    }
    public long getEndTime() {
        return(mEndTime);
    }
    public List<CIMInstance> getInstances(int maxObjectCount) {
        List<CIMInstance> insts = new ArrayList<CIMInstance>(maxObjectCount);
        try {
            // We only want to wait up to 1/3 of the remaining time for the
            // next object to become available - instead of waiting until time
            // runs out - this is to allow the current request to come back to
            // the client in a timely manner - and potentially allow them to
            // improve the throughput by adjusting the throughput from the client.
            long remainingWait = (long)((mEndTime - System.currentTimeMillis()) * 0.33);
            // Make sure there is enough time left to wait for another object
            while (0 < maxObjectCount--
                   && 2000 < remainingWait) {
                if (mInstIter.hasNext(remainingWait)) {
                    insts.add(mInstIter.next());
                } else {
                    // Nothing more on the iterator
                    break;
                }
                remainingWait = (long)((mEndTime - System.currentTimeMillis()) * 0.33);
            }
        } catch (TimeoutException te) {
            // Took too long
        }
        return(insts);
    }
    public OperationIteratorType getIteratorType() {
        return(mIteratorType);
    }
    public long getTimeout() {
        return(mTimeout);
    }
    public boolean hasNext() {
        boolean hasNext = true;
        try {
            // Only a 100 ms probe, so callers are not held up.
            hasNext = mInstIter.hasNext(100);
        } catch (TimeoutException te) {
            // Do nothing - this will appear as though there
            // is something on the iterator
        }
        return(hasNext);
    }
    public boolean isDone() {
        return(mInstIter.isDone());
    }
    /**
     * Restarts the full timeout window from now.
     */
    public void refreshTimeout() {
        mEndTime = System.currentTimeMillis()+mTimeout;
    }
}
