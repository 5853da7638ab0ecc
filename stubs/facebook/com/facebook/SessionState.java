// Stand-in for the Facebook SDK, which no registry here serves: only what the app calls.
package com.facebook;

/**
 * Fewer states than the SDK's enum.
 */
public enum SessionState {
    CREATED,
    OPENED,
    CLOSED
}
