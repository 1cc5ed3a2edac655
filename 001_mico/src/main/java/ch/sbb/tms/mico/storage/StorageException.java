/*
 * Wraps any exception in an unchecked one, keeping it as the cause.
 */
package ch.sbb.tms.mico.storage;

public class StorageException extends RuntimeException {
    public StorageException(Exception inner) {
        super(inner);
    }
}
