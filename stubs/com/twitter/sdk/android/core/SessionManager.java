// Stands for Twitter Kit's SessionManager (sign-in service, not rebuilt): keeps the active session. b() is
// getActiveSession, c() clearActiveSession.
package com.twitter.sdk.android.core;

public class SessionManager<T extends TwitterSession> {

    private T activeSession;

    public void setActiveSession(T session) {
        activeSession = session;
    }

    public T b() {
        return activeSession;
    }

    public void c() {
        activeSession = null;
    }
}
