package com.amazon.identity.auth.request;

import java.io.IOException;

/**
 * Exception signalling that no credentials were found for a request.
 */
public class NoCredentialsException extends IOException {
    /**
     * Only one field and no custom state, so the serialized form stays stable at version 1.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a NoCredentialsException
     * @param msg Describes the specific exception details
     */
    public NoCredentialsException(String msg) {
        super(msg);
    }
}
