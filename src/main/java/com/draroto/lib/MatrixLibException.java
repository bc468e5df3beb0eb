/*
 * Checked exception that keeps a list of detail strings beside its message, so callers can add
 * context as it moves up.
 */
package com.draroto.lib;

import java.util.ArrayList;

public class MatrixLibException extends Exception {
    private static final long serialVersionUID = -7379897919813961622L;
    /**
     * Constructors that chain through the String constructor start the list with the message; the
     * message-and-cause constructor leaves it empty.
     */
    public final ArrayList<String> detailsList = new ArrayList<String> ();

    public MatrixLibException (String message) {
        super(message);
        detailsList.add(message);
    }

    /**
     * Copies the wrapped exception's message and each stack trace line into the details, but does
     * not set it as the cause.
     */
    public MatrixLibException (Exception e) {
        this(e.getMessage());
        for (StackTraceElement s : e.getStackTrace()) {
            addDetail(s.toString());
        }
    }

    public MatrixLibException (Exception e, String message) {
        this(e);
        addDetail(message);
    }

    public MatrixLibException(String message, Exception ex) {
        super(message, ex);
    }

    public final void addDetail(final String detail) {
        detailsList.add(detail);
    }

}
