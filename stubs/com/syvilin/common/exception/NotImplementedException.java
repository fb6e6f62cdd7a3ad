/*
 * Stub: stands in for the shared exception library, which no registry serves. Thrown where an
 * operation has no implementation.
 */
package com.syvilin.common.exception;

public class NotImplementedException extends RuntimeException {

    public NotImplementedException() {
        super("Not implemented");
    }
}
