/*
 * Base for screens that tracks whether an authorization screen was launched and clears that mark
 * when the activity resumes. It also offers empty onUpdate hooks for subclasses to override.
 */
package com.fenvidex.businesscardreader;

import android.os.Bundle;

public class BaseActivity extends ZeroActivity {
	private	static String LOG_TAG = "BA";
	private boolean isLaunchAuthorizeActiviti = false;
	
	protected void onUpdate() {;};
	protected void onUpdateAddons(){;};
	
	public boolean isAuthorizeActivitiLaunched(){
		return isLaunchAuthorizeActiviti;
	}
	/**
	 * Only sets the flag, which stays true until the next onResume clears it.
	 */
	public void launchAuthorizeActiviti(){
		isLaunchAuthorizeActiviti = true;
	}
	   @Override
	    protected void onCreate(Bundle savedInstanceState) {
		   Log.i(LOG_TAG, "onCreate");
	        super.onCreate(savedInstanceState);
	    }

	protected  void onResume() {
		super.onResume();
		if (isAuthorizeActivitiLaunched()) isLaunchAuthorizeActiviti = false;
	}
	
	  @Override
	  protected void onStart() {
	    super.onStart();
	    
	    Log.d(LOG_TAG, "onStart googleHelper == null " + (googleHelper == null), 9);
	  }
	}
