// Replacement of the JSR-48 API (javax.wbem.client), written from its callers in this project.
package javax.wbem.client;

import javax.wbem.CloseableIterator;

/** One chunk of a pull enumeration: the context to continue with, the results, and whether it has ended. */
public class EnumerateResponse<E> {
    private final String mContext;
    private final CloseableIterator<E> mResponses;
    private final boolean mEnd;

    public EnumerateResponse(String context, CloseableIterator<E> responses, boolean isEnd) {
        mContext = context;
        mResponses = responses;
        mEnd = isEnd;
    }

    public String getContext() { return mContext; }
    public CloseableIterator<E> getResponses() { return mResponses; }
    public boolean isEnd() { return mEnd; }
}
