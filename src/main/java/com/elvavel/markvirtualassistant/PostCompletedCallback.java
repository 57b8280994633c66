package com.elvavel.markvirtualassistant;

import com.elvavel.markvirtualassistant.util.LogMark;
import com.facebook.av;
import com.facebook.bi;
import com.facebook.bq;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the response of a Facebook post request and speaks the outcome.
 */
class PostCompletedCallback implements bi {
    final private ActivityMain activity;

    PostCompletedCallback(ActivityMain act) {
        this.activity = act;
    }

    /**
     * A response without a readable post id speaks the error message and ends there; otherwise the
     * response error chooses between the error and success messages.
     */
    @Override
    public void onCompleted(bq response) {
        LogMark.d("LogMark", "MainActivity Response: " + response);

        JSONObject graphResponse = response.b().c();
        // Stays null when the "id" field cannot be read, and is logged as null.
        String postId = null;
        try {
            postId = graphResponse.getString("id");
        } catch (JSONException e) {
            LogMark.d("LogMark", "MainActivity JSON error "
                    + e.getMessage());
            String err_posting = this.activity.getResources().getString(R.string.err_posting);
            this.activity.speak(err_posting);
            return;
        }
        // This error value chooses between the error and success messages below.
        av error = response.a();
        if (error != null) {
            LogMark.d("LogMark",
                    "MainActivity " + "ID recovery error: " + error.d());
            String err_posting = this.activity.getResources().getString(R.string.err_posting);
            this.activity.speak(err_posting);
        } else {
            LogMark.d("LogMark", "MainActivity "
                    + "Posted with user ID: " + postId);
            String success = this.activity.getResources().getString(R.string.success);
            this.activity.speak(success);
        }
    }
}
