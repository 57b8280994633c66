package com.elvavel.markvirtualassistant;

import com.facebook.br;
import com.facebook.ch;
import com.facebook.cm;

/**
 * {@link ch} implementation to handle Facebook session state changes
 */
class SessionStateCallback implements ch {
    final private ActivityMain activity;

    SessionStateCallback(ActivityMain act) {
        this.activity = act;
    }

    @Override
    public void call(br session, cm state, Exception exception) { 
        // Every state change goes to the activity unchanged; this class keeps no state of its own.
        this.activity.onSessionStateChange(session, state, exception);
    }
}
