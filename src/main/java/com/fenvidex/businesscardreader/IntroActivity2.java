/*
 * Second intro screen: Next records "IntroViewShowed" in the "Prefs" shared preferences and
 * closes, while back reopens IntroActivity.
 */
package com.fenvidex.businesscardreader;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class IntroActivity2 extends ZeroActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro2);
		
		onUpdate();
	}

    public void onNextClick(View view) {
        IntroShowed();
        finish();
    }

    private void IntroShowed(){
		// Mode 0 is private, and commit writes synchronously, so the flag is stored before finish
		// runs.
		SharedPreferences.Editor ed = getSharedPreferences("Prefs", 0).edit();
        ed.putBoolean("IntroViewShowed", true);
        ed.commit();	
	}

    private void onUpdate(){

        // For the "pro" app type, the title and note views are hidden.
        if(getString(R.string.app_type).equalsIgnoreCase("pro")){
            TextView mTextView = (TextView)findViewById(R.id.Intro_2_1_Title);
            mTextView.setVisibility(View.GONE);
            mTextView = (TextView)findViewById(R.id.Intro_2_Note);
            mTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed(){
        Intent intent;
        intent = new Intent(getApplicationContext(), IntroActivity.class);
        startActivity(intent);
        this.finish();
    }
}
