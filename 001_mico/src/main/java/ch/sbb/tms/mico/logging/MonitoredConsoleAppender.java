package ch.sbb.tms.mico.logging;

import ch.qos.logback.core.ConsoleAppender;

import java.util.concurrent.TimeUnit;

/**
 * Reports a stuck console by checking whether the write lock can be acquired.
 */
public class MonitoredConsoleAppender extends ConsoleAppender {

    boolean isHealthy(int seconds) {
        try {
            // The wait is bounded by the given seconds. False means another thread held the lock
            // for the whole period.
            return lock.tryLock(seconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return true; // if this thread has been interrupted, there is probably a shutdown in progress and we assume this instance is healthy
        } finally {
            // the try lock might fail from other threads, they should not release this lock!
            // but we release it in every case, where it would result in a deadlock otherwise ...
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }
}
