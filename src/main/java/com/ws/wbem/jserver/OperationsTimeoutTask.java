/*
 * Runs when an enumeration context times out: it takes that context's OperationInfo out of the
 * shared map and closes it.
 */
package com.ws.wbem.jserver;

import java.util.Map;

/**
 * The timeout task - removes the OperationInfo entry for the
 * enumeration context from the map and closes it.
 */
class OperationsTimeoutTask implements Runnable {
    private final Map<String, OperationInfo> mObjectMap;
    private final String mEnumContext;
    private static int mSeqNum = 0;
    public OperationsTimeoutTask(final String enumContext,
                                 final Map<String, OperationInfo> objectMap) {
        mObjectMap = objectMap;
        mEnumContext = enumContext;
    }
    public void run() {
        Thread t = Thread.currentThread();
        String threadGroup = t.getThreadGroup().getName();
        t.setName(threadGroup + ":OperationsTimeoutTask - " + mSeqNum++);
        OperationInfo info;
        // Lookup and removal share the map's lock, while closing happens after the lock is
        // released; null means the context was already gone.
        synchronized(mObjectMap) {
            info = mObjectMap.get(mEnumContext);
            mObjectMap.remove(mEnumContext);
        }
        if (null != info) {
            info.close();
        }
    }
}
