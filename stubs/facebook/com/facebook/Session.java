// Stand-in for the Facebook SDK, which no registry here serves: sign-in is not rebuilt, a session
// opens at once.
package com.facebook;

import android.app.Activity;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private SessionState mState = SessionState.CREATED;

    public boolean isOpened() {
        return mState == SessionState.OPENED;
    }

    /** Opens a session at once and reports it opened to the callback. */
    public static Session openActiveSession(Activity activity, boolean allow_login_ui, StatusCallback callback) {
        // Ignores activity and allow_login_ui and never shows a login, unlike the SDK.
        Session session = new Session();
        session.mState = SessionState.OPENED;
        if (callback != null)
            callback.call(session, session.mState, null);
        return session;
    }
}
