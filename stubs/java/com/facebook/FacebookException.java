// Stand-in for the Facebook SDK's FacebookException: a failed Facebook operation.
package com.facebook;

public class FacebookException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FacebookException() {
        super();
    }

    public FacebookException(String message) {
        super(message);
    }
}
