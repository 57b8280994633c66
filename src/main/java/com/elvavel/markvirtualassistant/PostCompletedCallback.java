package com.elvavel.markvirtualassistant;

import com.elvavel.markvirtualassistant.util.LogMark;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the response of a Facebook post request and speaks the outcome.
 */
class PostCompletedCallback implements Request.Callback {
    final private ActivityMain activity;

    PostCompletedCallback(ActivityMain act) {
        this.activity = act;
    }

    /**
     * A response without a readable post id speaks the error message and ends there; otherwise the
     * response error chooses between the error and success messages.
     */
    @Override
    public void onCompleted(Response response) {
        LogMark.d("LogMark", "MainActivity Response: " + response);

        JSONObject graphResponse = response.getGraphObject().getInnerJSONObject();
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
        FacebookRequestError error = response.getError();
        if (error != null) {
            LogMark.d("LogMark",
                    "MainActivity " + "ID recovery error: " + error.getErrorMessage());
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
