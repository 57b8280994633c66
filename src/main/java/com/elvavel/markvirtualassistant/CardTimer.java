/*
 * Shows a countdown card whose header fields count up from zero to a set duration and then
 * announce the end. The host sets the length through populateData before the fragment starts.
 * onStart finds the three header TextViews in the activity and calls updateView, which builds one
 * CountDownTimer that ticks every second and writes hours, minutes and seconds into those views.
 * The timer is a static field shared by all instances, so only one countdown runs at a time, and
 * onDestroy cancels and clears it. The screen is kept on from updateView until the countdown
 * finishes or the card is destroyed.
 */
package com.elvavel.markvirtualassistant;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.elvavel.markvirtualassistant.util.LogMark;

public class CardTimer extends Fragment {
	private static final String TAG = "TimerCard";
	
	TextView timerLeft, timerMid, timerRight;
	/**
	 * Shared by all CardTimer instances; while it is non-null, updateView builds no new timer, so
	 * another card's call starts nothing until onDestroy clears it.
	 */
	static CountDownTimer timer;
	
	private float minutes = 0;
	private int milisecs = 0;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps this instance, and so minutes and milisecs, across activity recreation; onStart
		// then looks the header views up again in the new activity.
		setRetainInstance(true);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        // Inflate page layout and return it
    	View rootView = inflater.inflate(R.layout.timer_card, container, false);
        return rootView;
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	// The timer is static, so it is cancelled here or it would keep ticking against this
    	// fragment after it is destroyed, and dropped so the next card builds its own.
    	if(timer != null){
    		timer.cancel();
    		timer = null;
    	}
    	getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	LogMark.d("LogMark", "TimerCardTimer canceled.");
    }
    
    @Override
    public void onStart(){
    	super.onStart();
    	
    	timerLeft = (TextView)getActivity().findViewById(R.id.header_timer_left);
    	timerMid = (TextView)getActivity().findViewById(R.id.header_timer_middle);
        timerRight = (TextView)getActivity().findViewById(R.id.header_timer_right);
    	
        // With a timer already running this only reapplies the keep-screen-on flag, so a restart
        // of the fragment does not restart the countdown.
        updateView(milisecs);
    }
    
    /**
     * Converts minutes to milliseconds, e.g. 1.5 gives 1.5 * 60 * 1000 = 90000. The comparison
     * fails only for NaN, which never equals itself; false is then returned and milisecs keeps its
     * previous value while minutes does not. Must run before onStart for the value to reach
     * updateView.
     */
    public boolean populateData(float minutes){
    	this.minutes = minutes;
    	
    	if(this.minutes == minutes){
    		milisecs = (int) (this.minutes * 60 * 1000);
    		LogMark.d("LogMark", "TimerCardTime: "+ this.minutes +" / mili: "+ milisecs);
    		return true;
    	}
    	else
    		return false;
    }
    
    public void updateView(final int milliseconds){
    	// Keeps the screen on while the countdown runs. The flag is added on every call and is
    	// cleared when the countdown finishes or the card is destroyed.
    	getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	
        // UI updating process               
        if(timer == null){
        	// Ticks once per second for the given length; both callbacks capture milliseconds, so
        	// the full duration stays available for formatting.
        	timer = new CountDownTimer(milliseconds, 1000){
                @Override
                public void onFinish(){
                	// Below API 16 the default notification sound is played when the countdown
                	// ends.
                	if(Build.VERSION.SDK_INT < 16){
                        Uri alert = android.provider.Settings.System.DEFAULT_NOTIFICATION_URI;
                        
                        MediaPlayer mp = MediaPlayer.create(getActivity(), alert);
                        mp.start();
                	}
                    // Writes the full duration as hh:mm:ss in grey, e.g. 90000 ms gives 90 s,
                    // shown as 00, 01 and 30.
                    int estimated = milliseconds/1000;
                    int seg = estimated%60;
                    int mins = (estimated%3600) / 60;
                    int horas = estimated / 3600;
                    
                    if(horas < 10) {
                        String tt = "0"+horas;
                        timerLeft.setText(tt);
                    }
                    else
                        timerLeft.setText(""+horas);
                    timerLeft.setTextColor(Color.parseColor("#C0C0C0"));

                    if(mins < 10) {
                        String tt = "0"+mins;
                        timerMid.setText(tt);
                    }
                    else
                        timerMid.setText(""+mins);
                    timerMid.setTextColor(Color.parseColor("#C0C0C0"));
                    
                    if(seg < 10){
                        String tt = "0"+seg;
                        timerRight.setText(tt);
                    }
                    else
                        timerRight.setText(""+seg);
                    timerRight.setTextColor(Color.parseColor("#C0C0C0"));
                    
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    String text = (String) getResources().getText(R.string.timer_end);
                    
                    Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
                }
                @Override
                public void onTick(long millisUntilFinished){            	
                    // secses is the remaining whole seconds, estimated the total seconds, and
                    // in_minutes and in_hours the total in whole minutes and hours.
                    int secses = (int) (millisUntilFinished/ 1000); 
                    int estimated = milliseconds/1000;
                    int in_minutes = estimated / 60;
                    int in_hours = in_minutes / 60;
                    
                    // Split the elapsed time into hours, minutes and seconds
                    int seg = estimated - secses;
                    int minutes = seg / 60;
                    // Reduces seg to the seconds within the current minute, e.g. total 300 s with
                    // 230 s left: elapsed 70, minutes 1, seg 10.
                    if(minutes >= 1)
                        seg = estimated - (minutes * 60 + secses);
                    
                    int aux_hour = minutes / 60;
                    // The same reduction for minutes past whole hours.
                    if(aux_hour >= 1)
                        minutes -= aux_hour * 60;
                   
                    timerRight.setTextColor(Color.parseColor("#00CED1"));
                    if(seg <= 59){
                        if(seg < 10){
                            String tt = "0"+seg;
                            timerRight.setText(tt);
                        }
                        else
                            timerRight.setText(""+seg);
                    }
                    
                    // The minute field is only rewritten while below the total minutes; the value
                    // equal to the total is written by onFinish. At zero it shows 00 without
                    // changing color.
                    if(minutes < in_minutes && minutes > 0){
                       timerMid.setTextColor(Color.parseColor("#00CED1"));
                       if(minutes < 10){
                           String tt = "0"+minutes;
                           timerMid.setText(tt);
                       }
                       else
                           timerMid.setText(""+minutes);
                    }
                    else if(minutes == 0){
                    	String tt = "0"+minutes;
                        timerMid.setText(tt);
                    }
                    
                    // The hour field changes only from the first whole hour, and only while below
                    // the total hours.
                    if(aux_hour >= 1){
                        if(aux_hour < in_hours){
                            if(aux_hour < 10){
                                String tt = "0"+aux_hour;
                                timerLeft.setText(tt);
                            }
                            else
                                timerLeft.setText(""+aux_hour);
                        }
                    }
                }
            }.start();
        }
    }
}
