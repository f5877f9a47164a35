/*
 * An IOException that carries an HTTP status code in the public field cause. toString turns 401
 * and 403 into fixed messages and returns an empty string for any other code.
 */
package com.sonyericsson.extras.liveware.extension.gmail.exception;

import java.io.IOException;

public class GmailInboxFeedAccessException extends IOException {

    /**
     * ID for the serializable class, used to check that the class matches when deserializing.
     */
    private static final long serialVersionUID = 5230929422557176797L;

    public static final int UNAUTHORIZED_401 = 401;
    public static final int FORBIDDEN_403 = 403;

    /**
     * Holds the status code set by the constructor; it is compared against the two constants in
     * toString.
     */
    public int cause;

    public GmailInboxFeedAccessException(int cause) {
        this.cause = cause;
    }

    @Override
    public String toString() {
        if (cause == UNAUTHORIZED_401) {
            return "Authentication with Gmail server failed";
        } else if (cause == FORBIDDEN_403) {
            return "Gmail server denied access";
        } else {
            return "";
        }
    }
}
