/*
 * Each constructor ends in a MessagingException constructor, and the forms without a flag pass
 * true for it.
 */
package com.obledor.smartphone;

/**
 * An exception class to indicate that the storage medium is unavailable.
 */
public class UnavailableStorageException extends MessagingException {
   
	private static final long serialVersionUID = 1348267375054620792L;

	public UnavailableStorageException(String message) {
        // Defaults the flag to true; a caller wanting false uses the two-argument form.
        this(message, true);
    }

    public UnavailableStorageException(String message, boolean perm) {
        super(message, perm);
    }

    public UnavailableStorageException(String message, Throwable throwable) {
        // Applies the same default of true, and keeps the cause.
        this(message, true, throwable);
    }

    public UnavailableStorageException(String message, boolean permanent, Throwable throwable) {
        super(message, permanent, throwable);
    }
}
