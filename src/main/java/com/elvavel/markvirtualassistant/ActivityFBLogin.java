package com.elvavel.markvirtualassistant;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.elvavel.markvirtualassistant.util.LogMark;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;

import java.util.Arrays;

/**
 * Runs the Facebook login or logoff for a caller and finishes with RESULT_OK and a "result"
 * extra.
 */
public class ActivityFBLogin extends Activity {
	
	/*
	 * Option mean:
	 * 0 - Normal login from preferences.
	 */
	
	private UiLifecycleHelper uiHelper;
	private static final String TAG = "ActivityFBLogin";
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	private int option = 0;
	boolean flag = false;
    private Session.StatusCallback fb_callback = new Session.StatusCallback() {

        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };
	
	final void onSessionStateChange(Session session, SessionState state, Exception exception) {   
		// The first opened or closed state ends the activity. Both option branches behave the same, so
		// any Option value gets this handling.
		if (state.isOpened()) {
			//User just logged in.
			LogMark.d("LogMark", "ActivityFBLoginUser logged in. Saving config.");
			
			switch(option){
			case 0:
				editor.putBoolean("SocialFacebook", true);
				editor.commit();
				
				Intent i = new Intent();
				// On login the extra holds session.getAccessToken(); on logoff it holds "Off". ActivityConfOld
				// logs it.
				i.putExtra("result", session.getAccessToken());
				ActivityFBLogin.this.setResult(RESULT_OK, i);
				ActivityFBLogin.this.finish();
				break;
			default:
				editor.putBoolean("SocialFacebook", true);
				editor.commit();
				
				Intent j = new Intent();
				j.putExtra("result", session.getAccessToken());
				ActivityFBLogin.this.setResult(RESULT_OK, j);
				ActivityFBLogin.this.finish();
				break;
			}

		} else if (state.isClosed()) {
			//User just logged off.
			switch(option){
			case 0:
				LogMark.d("LogMark", "ActivityFBLoginUser logged off. Clearing config.");
				editor.putBoolean("SocialFacebook", false);
				editor.commit();
				
				Intent i = new Intent();
				i.putExtra("result", "Off");
				ActivityFBLogin.this.setResult(RESULT_OK, i);
				ActivityFBLogin.this.finish();
				break;
			default:
				LogMark.d("LogMark", "ActivityFBLoginUser logged off. Clearing config.");
				editor.putBoolean("SocialFacebook", false);
				editor.commit();
				
				Intent j = new Intent();
				j.putExtra("result", "Off");
				ActivityFBLogin.this.setResult(RESULT_OK, j);
				ActivityFBLogin.this.finish();
				break;
			}
		}
    }
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fblogin_layout);
		ActivityStart.context = this;
		
		/*
		 * This activity was craeted asking to be filled or wanted to logoff(just
		 * send a value as option).
		 */
        Bundle extras;
        extras = this.getIntent().getExtras();
        // getInt returns 0 when "Option" is absent, which selects normal login.
        option = extras.getInt("Option");
        
        LogMark.d("LogMark", "ActivityFBLoginCreating fb login activity.");
        
        /**Set the vars from config**/
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
    	editor = preferences.edit();
        
    	LoginButton authButton = (LoginButton) this.findViewById(R.id.authButton);
        authButton.setPublishPermissions(Arrays.asList("publish_stream"));

        // Created after editor is set, because fb_callback commits through it.
        uiHelper = new UiLifecycleHelper(this, fb_callback);
        uiHelper.onCreate(savedInstanceState);
    	
    	LogMark.d("LogMark", "ActivityFBLoginSetted fb variables.");
    	
    	switch(option){
    	case 0:
			LogMark.d("LogMark", "ActivityFBLoginClick button.");
    		// Starts the login flow at once, so the user does not have to tap the button.
    		authButton.performClick();
    		break;
    	default:
    		LogMark.d("LogMark", "ActivityFBLoginClick button.");
    		authButton.performClick();
    		break;
    	}
		
    }
	
    @Override
    public void onDestroy(){
    	uiHelper.onDestroy();
    	super.onDestroy();
    }
	
    @Override
    public void onPause(){
    	super.onPause();
    	uiHelper.onPause();
	}
	
	@Override
    public void onResume(){
    	super.onResume();
    	uiHelper.onResume();
    	
    	Session session = Session.getActiveSession();

        // When the session is already opened or closed on resume, the activity sets its result and
        // finishes right away.
        if (session != null && (session.isOpened() || session.isClosed())) {
            onSessionStateChange(session, session.getState(), null);
        }
    	
    	uiHelper.onResume();
	}
    
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}
}
