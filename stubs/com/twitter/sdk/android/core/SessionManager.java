// Stands for Twitter Kit's SessionManager (sign-in service, not rebuilt): keeps the active session.
package com.twitter.sdk.android.core;

public class SessionManager<T extends TwitterSession> {

    /**
     * Held in memory only, where Twitter Kit persists the active session.
     */
    private T activeSession;

    public void setActiveSession(T session) {
        activeSession = session;
    }

    public T getActiveSession() {
        return activeSession;
    }

    public void clearActiveSession() {
        activeSession = null;
    }
}
