// Replacement of the JSR-48 API (javax.wbem), written from its callers in this project.
package javax.wbem;

import java.util.Iterator;
import java.util.concurrent.TimeoutException;

/** An iterator over results that a producer may still be delivering. */
public interface CloseableIterator<E> extends Iterator<E> {
    void close();

    /** Waits at most timeoutMillis for the next element or the end. */
    boolean hasNext(long timeoutMillis) throws TimeoutException;

    boolean isDone();

    /** The failure the producer reported, else null (checked once hasNext() is false). */
    WBEMException getWBEMException();
}
