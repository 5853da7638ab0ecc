// Stand-in for the Facebook SDK, which no registry here serves: only what the app calls.
package com.facebook;

/** Reported when the user backs out of a Facebook dialog. */
public class FacebookOperationCanceledException extends FacebookException {
    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
