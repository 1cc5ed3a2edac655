/*
 * Wraps a function so that runtime exceptions of one chosen type are retried after a fixed pause,
 * with at most maxRetries retries after the first call. Any other exception, or the handled type
 * once the retries are used up, is rethrown unchanged.
 */
package ch.sbb.tms.mico.messaging;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryingFunction<I, O> implements Function<I, O> {

  private static final Logger log = LoggerFactory.getLogger(RetryingFunction.class);

  private final int maxRetries;
  private final long retryWaitTimeMillis;
  private final Function<I, O> delegate;
  private final Class<? extends RuntimeException> handledExceptionType;

  public RetryingFunction(Function<I, O> delegate, int maxRetries, long retryWaitTimeMillis,
      Class<? extends RuntimeException> handledExceptionType) {
    this.delegate = delegate;
    this.maxRetries = maxRetries;
    this.retryWaitTimeMillis = retryWaitTimeMillis;
    this.handledExceptionType = handledExceptionType;
  }

  @Override
  public O apply(I input) {
    for (int numTries = 0; ; numTries++) {
      try {
        return delegate.apply(input);
      } catch (RuntimeException e) {
        // Example with maxRetries 2: tries 0 and 1 fail and are retried, try 2 fails and numTries
        // 2 >= 2 rethrows, three calls in all; a value of 0 or less means a single call.
        if (numTries >= maxRetries || !handledExceptionType.isInstance(e)) {
          throw e;
        }
        log.warn(String.format("Exception caught on attempt %s/%s, retrying after %s[ms], message: %s",
            numTries + 1, maxRetries, retryWaitTimeMillis, e.getMessage()));
      }
      waitBeforeRetry();
    }
  }

  private void waitBeforeRetry() {
    try {
      Thread.sleep(retryWaitTimeMillis);
    } catch (InterruptedException ignore) {
      // Restoring the interrupt flag makes later sleeps throw at once, so any remaining retries
      // run without waiting.
      Thread.currentThread().interrupt();
    }
  }
}
