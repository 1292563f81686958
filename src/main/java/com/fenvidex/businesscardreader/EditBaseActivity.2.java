package com.fenvidex.businesscardreader;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;

public class EditBaseActivity extends BaseActivity {
	
    Uri imageUri;
	private JSONObject campaignJSON;
    private int record_rest_sec;
	private View.OnClickListener recordClickListener;
	private View.OnClickListener playClickListener;
	private Button recordButton;
	private Button playButton;
	private Button saveDataBtn;
	private Typeface face;
	private AudioRec audioRec;
	private boolean isAmazonTransferring; //Amazon transfer file to server at the moment
	private UploadAmazonListener uploadAmazonListener;
	BroadcastReceiver br;
	private BCRLocationListener locationListener;
	private Location locationGPS;
	private Location locationNetwork;
	private LocationManager locationManager;
    
  	public class BCRLocationListener implements LocationListener{

		@Override
		public void onLocationChanged(Location loc) {
	    	try{
	    		Log.d("EditBaseActivity", "onLocationChanged, location:" + loc + "; Provider - " + loc.getProvider(), 5);
	    		saveLocation(loc); 
	       	}catch(Exception e){
	    		Log.e("EditBaseActivity", "onLocationChanged; E: " + e.getMessage());
	    	}
		}

		@Override
		public void onProviderDisabled(String provider) {			
		}

		@Override
		public void onProviderEnabled(String provider) {
			if(Utils.checkPermission(EditBaseActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0, false)){
				saveLocation(locationManager.getLastKnownLocation(provider));				
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
  	}  	
  	
    @SuppressLint("NewApi")
	private void imgCardPreviewShow(boolean bShow){
    	Log.d("EditBaseActivity", "imgCardPreviewShow " + bShow);
    	final RelativeLayout rl = (RelativeLayout)findViewById(R.id.relLayout);
    	final Button btnShow = (Button) findViewById(R.id.btnShowPrevCard);
    	float yBeg, yEnd;
    	yBeg = 0f;
    	yEnd = 1f;
    	if(Build.VERSION.SDK_INT >= 11){
			List<Animator> animators = new ArrayList<Animator>();
			// A scaleX animation from 1 to 1 changes nothing; the scaleY animator added below does
			// the visible work.
			animators.add(ObjectAnimator.ofFloat( rl, "scaleX", 1f, 1f));
    		
    		AnimatorSet animSet = new AnimatorSet();
			animSet.setDuration(300);
			// Pivot at the top edge makes the preview fold up toward its top when shrinking and
			// unfold downward when growing.
			rl.setPivotY(0f); 
    	    // On show, the layout must be visible before the animation starts or the growing scale
    	    // would not be seen.
    	    if(bShow){
    	    	rl.setVisibility(View.VISIBLE);
    	    	btnShow.setVisibility(View.GONE);
    	    }else{
    	    	yBeg = 1f;
    	    	yEnd = 0f;
				// On hide, visibility changes only after the animation ends, so the shrink stays
				// visible for its 300 ms.
				animSet.addListener(new AnimatorListenerAdapter() {
					@Override 
					public void onAnimationEnd(Animator animation) { 
						super.onAnimationEnd(animation); 
						rl.setVisibility(View.GONE);
				    	btnShow.setVisibility(View.VISIBLE);
					} 
	    	    });
    	    }
			animators.add(ObjectAnimator.ofFloat( rl, "scaleY", yBeg, yEnd));
			animSet.playTogether( animators );
			animSet.setTarget(rl);
			animSet.start();

    	}else{
    		if(bShow){
    			Log.d("EditBaseActivity", "imgCardPreviewShow < 13 " + bShow);
    	    	rl.setVisibility(View.VISIBLE);
    	    	btnShow.setVisibility(View.GONE);
    		}else{
    	    	rl.setVisibility(View.GONE);
    	    	btnShow.setVisibility(View.VISIBLE);
    		}
    	}
    }
    
    private void controlsCorect(){
    	// Upload IMage to Amazon
    	if(Utils.willUploadCardImageS3(this)){
    		((View) findViewById(R.id.uploadImgMsg)).setVisibility(View.VISIBLE);
        	if(CrmData.isMultiMode()){
        		((View) findViewById(R.id.imgLineLayout)).setVisibility(View.VISIBLE);
        	}else{
        		((View) findViewById(R.id.imgLineLayout)).setVisibility(View.GONE);
        	}
    	}else{
    		((View) findViewById(R.id.uploadImgMsg)).setVisibility(View.GONE);
    		((View) findViewById(R.id.imgLineLayout)).setVisibility(View.GONE);
    	}
    	
    	LinearLayout llImg = (LinearLayout) findViewById(R.id.imgLayout);
    	boolean bNeedShow = Utils.isShowCardImage(this);
    	// Returns early when the image block already matches the setting, so the show animation is
    	// not replayed on every call.
    	if(llImg.getVisibility() == View.VISIBLE && bNeedShow || llImg.getVisibility() == View.GONE && !bNeedShow) return;
    	
    	if(bNeedShow){
        	if(imageUri != null){
        		Log.d("EditBaseActivity", "controlsCorect; imageUri = " + imageUri.getPath(),1);
        		try{
            		llImg.setVisibility(View.VISIBLE);
                	imgCardPreviewShow(true);
        		}catch(Exception e){
        			Log.e("EditBaseActivity", "controlsCorect; show imageUri E:" + e.getMessage());
        			llImg.setVisibility(View.GONE);
        		}
        	}else{
        		llImg.setVisibility(View.GONE);    		
        	}
    	}else{
    		llImg.setVisibility(View.GONE);    		
    	}
    }
    
    private void clearBcrFolder(){
    	// Remove leftover *.jpg files from the BCR pictures folder
    	try{
    		// Any failure here, including missing storage access, is only logged so that onDestroy
    		// can still call super.onDestroy().
    		File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "BCR");
	          if(dir.isDirectory())
	          {
	              String[] children = dir.list();
	              if(children != null){
		              for (int i = 0; i < children.length; i++)
		              {
		            	  File file = new File(dir, children[i]);
		            	  if(file.exists()){
			            	  String path = file.getName();
			            	  // Matches names of at least twelve digits, then one or more word
			            	  // characters, ending in ".jpg", e.g. "123456789012abc.jpg". Other
			            	  // files in the folder are left alone; failed deletes are ignored.
			            	  Pattern filePatt = Pattern.compile("(^\\d{12,}\\w+\\.jpg)");
			            	  Matcher m = filePatt.matcher(path);
			            	  if(m.matches()){
			            		  file.delete();
			            	  }
		            	  }
		              }
	              }
	          }
    	}catch(Exception e){
    		Log.e("EditBaseActivity", "clearBcrFolder; E: " + e.getMessage(), 1);
    	}
    }

    private void controlRemindLayout(){
    	boolean b;
    	// remind_task_event_layout 
		if(CrmData.isMultiMode() && CrmData.isLoggedSaved("salesforce crm")){
			b = true;
		}else{ 
			// Outside multi mode the reminder block depends only on the CRM type chosen in
			// settings.
			if(Crm.getTypeCrmFromSet(this).equalsIgnoreCase("salesforcecrm")){
				b = true;
			}else{
				b = false;
			}
		}
		LinearLayout ll = (LinearLayout)findViewById(R.id.remaindEventLayout);
		if(b) ll.setVisibility(View.VISIBLE);
		else  ll.setVisibility(View.GONE);
    }

    private void fillTVRemindTime(){
		// Заполняем TextView tvRemindTime
		TextView tvPeriod = ((TextView) findViewById(R.id.tvRemindTime));
		// Always resets to the first entry of the reminder arrays; the text and the saved minute
		// value come from two arrays that must stay index-aligned.
		int idx = 0;    		
		tvPeriod.setText(this.getResources().getStringArray( R.array.remind_times_array )[idx]);
		Crm.savePrefsByKey(this, "remind_task_value", this.getResources().getIntArray( R.array.remind_times_minut_value_array )[idx]);
    }
    
    
    private void getLocation(){
    	if(CrmData.isMultiMode()){
        	Log.d("EditBaseActivity", "getLocation ",1);
    		locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
    		if (locationManager !=null) { 
    	        try{
    	        	// GPS and network both use 60000 ms (one minute) and 10 m as the minimum time
    	        	// and distance between updates.
    	        	long gpsMinUpdateTime = 60000L;
    	        	long gpsMinUpdateDistance = 10L;
    	        	locationListener = new BCRLocationListener();
        	        try{
    		        	// Each provider has its own try, so a failure or missing permission on GPS
    		        	// still lets the network provider register.
    		        	if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
    		        		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsMinUpdateTime, gpsMinUpdateDistance, locationListener);
    		        		locationGPS = locationManager.getLastKnownLocation (LocationManager.GPS_PROVIDER);
        	    			// getLastKnownLocation may return null; the call on its result then
        	    			// throws and lands in the catch below, after the listener has already
        	    			// been registered.
        	    			Log.i("EditBaseActivity", "onCreate; locationGPS:" + locationGPS + "; Provider - " + locationGPS.getProvider(), 5);  
    		        	}
    	        	}catch(SecurityException se){
    	        		Log.e("EditBaseActivity", "onCreate; startLoggingLocation; SecEx: " + se.getMessage());
    	        		
    	        	}catch(Exception e){
        	        	Log.e("EditBaseActivity", "onCreate; startLoggingLocation; E1: " + e.getMessage());    	        		
        	        }
    	        	try{
    		        	if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
    		        		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, gpsMinUpdateTime, gpsMinUpdateDistance, locationListener);
    		        		locationNetwork = locationManager.getLastKnownLocation (LocationManager.NETWORK_PROVIDER);
        	    			Log.i("EditBaseActivity", "onCreate; locationNetwork:" + locationNetwork + "; Provider - " + locationNetwork.getProvider(), 5);    	    			
    		        	}
    	        	}catch(SecurityException se){
    	        		Log.e("EditBaseActivity", "onCreate; startLoggingLocation; SecEx2: " + se.getMessage());
    	        	}catch(Exception e){
        	        	Log.e("EditBaseActivity", "onCreate; startLoggingLocation; E2: " + e.getMessage());
    	        	}
	        	}catch(Exception e){
    	        	Log.e("EditBaseActivity", "onCreate; startLoggingLocation; E3: " + e.getMessage());
	        	}
			}
    	}
    }
      
    private void transferCallback(String msg, GoogleHelper.statusOperation rs) {
    	Log.d("EditBaseActivity", "transferCallback " + msg + "  status = " + rs, 1);
        // Every callback is reported as a failed transfer with id 0, whatever the status passed
        // in.
        uploadAmazonListener.onStateChanged(0, TransferState.FAILED);
    }

/*======================== START Audio Rec =============================================*/
	private void audioControlUpdate(){
		String ss;
		recordButton = (Button) findViewById(R.id.recordButton);
        recordButton.setTypeface(face);
        int recordTextColor = R.color.btnRecordTextColor;
        // A saved recording takes priority over recording state for the record button icon.
        if(audioRec.isAudioFileExist())
          {
            ss = getResources().getString(R.string.iconRecordClear);
            recordTextColor = R.color.btnTextColor;
          } else if(audioRec.isRecording())
          {
            ss = getResources().getString(R.string.iconRecordStop);
            recordTextColor = R.color.btnTextColor;
          } else
          {
            ss = getResources().getString(R.string.iconRecordStart);
          }
        recordButton.setText(ss);
        recordButton.setTextColor(getResources().getColor(recordTextColor));
        // Record, play and save are disabled while an upload is in progress; save is also blocked
        // during recording.
        recordButton.setEnabled(!isAmazonTransferring);
        TextView editRestSec = (TextView) findViewById(R.id.rest_sec);
        if(audioRec.isAudioFileExist() && !audioRec.isRecording() && !audioRec.isPlaying()){
			ss = getResources().getString(R.string.voice_note_file_size );
			editRestSec.setText(String.format(ss, audioRec.getAudioFileName(AudioRec.audioRecFileProp.SIZE)));
        }
        if(audioRec.isRecording()){
			ss = getResources().getString(R.string.voice_note_average_time );
			editRestSec.setText(String.format(ss, record_rest_sec));
        }
        // The seconds or size label is shown only when a file exists or recording is running.
        editRestSec.setVisibility(!audioRec.isAudioFileExist() && !audioRec.isRecording() ? View.GONE : View.VISIBLE );

        playButton = (Button) findViewById(R.id.playButton);
        playButton.setTypeface(face);
        playButton.setVisibility(audioRec.isAudioFileExist() && !audioRec.isRecording() ? View.VISIBLE : View.GONE);
        if(audioRec.isPlaying())
          {
            ss = getResources().getString(R.string.iconPlayStop);
        } else
          {
            ss = getResources().getString(R.string.iconPlayStart);
          }
        playButton.setText(ss);
        playButton.setEnabled(!isAmazonTransferring);
        saveDataBtn = (Button) findViewById(R.id.SaveBtn);
        saveDataBtn.setEnabled(!audioRec.isRecording() && !isAmazonTransferring);
        ImageView ivMic =(ImageView)findViewById(R.id.microphoneImg);
        if(audioRec.isRecording()){
        	ivMic.setVisibility(View.VISIBLE);
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.myscale);
			ivMic.startAnimation(anim);
        }else{
	        // The out-animation runs only if the microphone was visible, so idle refreshes do not
	        // animate a hidden view.
	        if(ivMic.getVisibility() == View.VISIBLE){
    			Animation out = AnimationUtils.makeOutAnimation(this, true);
	        	ivMic.startAnimation(out);
	        	ivMic.setVisibility(View.GONE);
	        }
        }
	}

	@Override
	protected void onDestroy() {
		Log.d("EditBaseActivity", "onDestroy", 5);
		// Unregistering assumes br was registered; it throws IllegalArgumentException if it was
		// not.
		unregisterReceiver(br);
		if(audioRec.isAudioFileExist())
			audioRec.clearAudioFile(true); // Clear Audiofile after onDestroy
		// Clears the shared recorder so no later screen reuses this activity's instance.
		GlobalVariables.audioRec = null; // set null 
        // Deletes the captured card image whose path is stored under "image_uri".
        File f = new File(Crm.getPrefsByKey(this, "image_uri")); 
        if(f.exists()) f.delete();
        clearBcrFolder();
		super.onDestroy();
	}
	
  public void chBoxRemindClick(View v){
	    Log.d("EditBaseActivity", "chBoxRemindClick");
		if(((CheckBox)v).isChecked()){
		   		dlgSelectRemindTime(this, null);
		   		((TextView)findViewById(R.id.tvRemindTime)).setTypeface(null,Typeface.BOLD);
		   		((View)findViewById(R.id.remaindCommentLayout)).setVisibility(View.VISIBLE);
		}
		else  {
			((TextView)findViewById(R.id.tvRemindTime)).setTypeface(null,Typeface.NORMAL);
			((View)findViewById(R.id.remaindCommentLayout)).setVisibility(View.GONE);
		}
		Crm.savePrefsByKey(this, "remind_task_ch", ((CheckBox)v).isChecked());
	}
	
	public void chBoxCampaignClick(View v){
	    Log.d("EditBaseActivity", "chBoxCampaignClick;");
		if(CrmData.isMultiMode()){
			// In multi mode the first logged-in CRM that supports campaigns becomes current; if
			// none exists or it cannot be selected, the click does nothing.
			int crmWithCampaignId = getCompaignIdInMultyMode();
			if(crmWithCampaignId != -1){
				if(!CrmData.setCurrentCrm(crmWithCampaignId)) return;
			}else return;
		}
		
		// Checking the box without being logged in unchecks it and opens CRM settings instead of
		// searching.
		if(!CrmData.isLoggedCurrentCrm() && ((CheckBox)v).isChecked()){
			((CheckBox)v).setChecked(false);
			Intent intent = new Intent(this, CrmPreferencesActivity.class);
			startActivity(intent);			
		}else
			if(((CheckBox)v).isChecked()){
				GetCampaignData gcd = new GetCampaignData(this, Crm.getTypeOfCrm(this));
				gcd.execute();
			}else  {
				((TextView)findViewById(R.id.tvCampaign)).setTypeface(null, Typeface.NORMAL);
				((TextView)findViewById(R.id.tvCampaign)).setText("");
				// Unchecking clears the saved campaign; only the last write passes true.
				Crm.setTmp2Value(EditBaseActivity.this, "campaign_save_crm", "F", false);			
				Crm.setTmp2Value(EditBaseActivity.this, "campaign_name","",false);
				Crm.setTmp2Value(EditBaseActivity.this, "campaign_id","",true);
			}
	}
	
	private void prepareCampaignLayout(){
		LinearLayout ll = (LinearLayout)findViewById(R.id.campaignLL);
		// The campaign row is hidden when campaigns are not allowed or, in multi mode, no matching
		// CRM can be made current.
		if(!Crm.isCampaignAllow(this)){
			ll.setVisibility(View.GONE);
		}else{
			ll.setVisibility(View.VISIBLE);
			if(CrmData.isMultiMode()){
				int crmWithCampaignId = getCompaignIdInMultyMode();
				if(crmWithCampaignId != -1){
					if(!CrmData.setCurrentCrm(crmWithCampaignId)){
						ll.setVisibility(View.GONE);
						return;
					}
				}else{
					ll.setVisibility(View.GONE);
					return;
				}
			}
			boolean isPredData;
			// A previous campaign counts only if both name and id are non-empty; otherwise both
			// are cleared.
			isPredData = !TextUtils.isEmpty(Crm.getTmp2Value(this, "campaign_name")) && !TextUtils.isEmpty(Crm.getTmp2Value(this, "campaign_id"));
			Crm.setTmp2Value(this, "campaign_save_crm", isPredData ? "T" : "F", true);			
			((CheckBox)findViewById(R.id.chBoxCampaign)).setChecked(isPredData);
			if(isPredData){
				((TextView)findViewById(R.id.tvCampaign)).setText(Crm.getTmp2Value(this, "campaign_name"));
			}else{
				Crm.setTmp2Value(this, "campaign_name","",false);
				Crm.setTmp2Value(this, "campaign_id","",true);
			}
		}		
	}
	
	private int getCompaignIdInMultyMode(){
		// Only these CRM types, compared case-insensitively, support campaigns.
		final String[] campaignCRM = {"salesforcecrm", "bitrix24", "zohocrm"};
		String[] arrLoggedTypeCRM;
		int res = -1; // NOT_DATA
		if(CrmData.isMultiMode()){
			arrLoggedTypeCRM = DBManager.getLoggedTypeCRMAndIdArray(true);
			if(arrLoggedTypeCRM != null){
				for(int j=0; j<arrLoggedTypeCRM.length; j++){
					// Entries are expected as "type#id"; an entry without "#" makes crm[1] throw
					// ArrayIndexOutOfBoundsException. An unparsable id yields -1.
					String[] crm = arrLoggedTypeCRM[j].split("#");
					for(int i=0; i<campaignCRM.length; i++){
						if(crm[0].equalsIgnoreCase(campaignCRM[i])){
							res = Utils.strToInt(crm[1], -1); // Id CRM
							return res;
						}
					}
				}
			}
		}
		return res;
	}
	
	private void endSeekCampaign(boolean res, int count){
		Log.d("EditBaseActivity", "endSeekCampaign; " + count);
		CheckBox cb = ((CheckBox)findViewById(R.id.chBoxCampaign));
		// No result or a failed search unchecks the box via performClick so the same clearing path
		// as a user click runs.
		if(count == 0 || !res){
			if(cb.isChecked()) cb.performClick();
			((TextView)findViewById(R.id.tvCampaign)).setText("");
		}else
			if(count == 1){
				boolean existCampaign = true;
				String name, id;
				try{
					JSONObject jo = campaignJSON.getJSONArray("records").getJSONObject(0);
					name = jo.getString("name");
					id = jo.getString("id");
					if(TextUtils.isEmpty(name) || TextUtils.isEmpty(id)) throw new RuntimeException("Empty field!");
				}catch(Exception e){
					Log.e("EditBaseActivity","endSeekCampaign; E: " + e.getMessage());
					name = "";
					id = "";
					existCampaign = false;
				}
				Crm.setTmp2Value(EditBaseActivity.this, "campaign_save_crm",existCampaign ? "T" : "F", false);			
				Crm.setTmp2Value(EditBaseActivity.this, "campaign_name", name, false);
				Crm.setTmp2Value(EditBaseActivity.this, "campaign_id", id, true);
				((TextView)findViewById(R.id.tvCampaign)).setText(name);
				if(!existCampaign)
					cb.setChecked(false);
			}else dlgSelectCampaign(this, null);
	} // endSeekCampaign
	
	public void remindPeriodClick(View view){	
		Log.d("EditBaseActivity", "remindPeriodClick;");
		if(((CheckBox)findViewById(R.id.chBoxRemind)).isChecked())
			dlgSelectRemindTime(this, null);
	}
	
    /**
     * Must run after audioControlUpdate assigns the buttons; before that they are null.
     */
    private void setUpListeners(){
		recordButton.setOnClickListener(recordClickListener); 
		playButton.setOnClickListener(playClickListener);
    }   
}
