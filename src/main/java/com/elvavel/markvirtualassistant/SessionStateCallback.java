/*
 * Passes each Facebook session state change, with its session, state and any exception, unchanged
 * to the activity's onSessionStateChange; the only state kept is that activity reference.
 */
package com.elvavel.markvirtualassistant;

import com.facebook.Session;
import com.facebook.SessionState;

/**
 * {@link Session.StatusCallback} implementation to handle Facebook session state changes
 */
class SessionStateCallback implements Session.StatusCallback {
    final private ActivityMain activity;

    SessionStateCallback(ActivityMain act) {
        this.activity = act;
    }

    @Override
    public void call(Session session, SessionState state, Exception exception) { 
        this.activity.onSessionStateChange(session, state, exception);
    }
}
