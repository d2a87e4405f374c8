package com.melnodor.sb;

/**
 * Stand-in for the stream-processing server's exception for a field that a schema or tuple does
 * not have.
 */
public class TupleException extends Exception {
    private static final long serialVersionUID = 1L;

    public TupleException(String message) {
        super(message);
    }
}
