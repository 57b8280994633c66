package com.elvavel.markvirtualassistant.util;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ActionGetHash {

	/* * * * * * * * * * * * * * * * * * * *
	 * VARIABLES (STARTS)
	 * * * * * * * * * * * * * * * * * * * */
	
	Activity activity;
	PackageInfo info;
	
	/* * * * * * * * * * * * * * * * * * * *
	 * VARIABLES (ENDS)
	 * * * * * * * * * * * * * * * * * * * */

	
	/**
	 * ActionGetHash
	 * 
	 * Logs the Base64 SHA hash of each of the app's signatures.
	 */
	public void ShowHash(Activity activity) {

		this.activity = activity;
		
	    try {
	        // GET_SIGNATURES fills info.signatures. One digest is logged per signature.
	        info = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), PackageManager.GET_SIGNATURES);
	        for (Signature signature : info.signatures) {
	            MessageDigest md;
	            // "SHA" is SHA-1. Its 20-byte digest encodes to 28 Base64 characters, and Base64.DEFAULT
	            // adds a trailing line break.
	            md = MessageDigest.getInstance("SHA");
	            md.update(signature.toByteArray());
	            String keyHash = new String(Base64.encode(md.digest(), Base64.DEFAULT));
	            LogMark.d("Hash key: ", keyHash);
	        }
	    } catch (PackageManager.NameNotFoundException e1) {
	        LogMark.d("name not found", e1.toString());
	    } catch (NoSuchAlgorithmException e) {
	        LogMark.d("no such an algorithm", e.toString());
	    } catch (Exception e) {
	    	// Any other failure is only logged, never rethrown.
	    	LogMark.d("exception", e.toString());
	    }
	}
	
	
}
