/*
 * Records a microphone clip of up to 30 seconds into an MP4 file and plays it back, using one
 * recorder and one player guarded by the recording and playing flags. Each state change or error
 * goes out as a broadcast carrying the event ordinal and the seconds left; this is how screens
 * learn about progress, and getStrError holds the last error text. The constructor must run first,
 * because it stores the static context that every broadcast uses and the instance that the start
 * and stop methods check. The current file name is kept until clearAudioFile, or a failed lookup
 * in getAudioFileName, empties it.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.media.MediaRecorder.OnErrorListener;
import android.media.MediaRecorder.OnInfoListener;
import android.os.CountDownTimer;
import android.text.TextUtils;

import com.fenvidex.businesscardreader.billing.Billing;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

public class AudioRec {
	private static final String LOG_TAG = "AudioRec";
	public static final String BROADCAST_ACTION = "aa.audiorec.broadcast";
	public static final String STATUS = "status";
	public static final String REST_SEC = "rest_sec";
	/**
	 * Set by the constructor. startRecord, stopRecord and stopPlaying take their "not initialised"
	 * branch while it is null.
	 */
	private static AudioRec instance = null;
	private static Context context = null;
	private boolean recording = false;
	private boolean playing = false;
	private CountDownTimer cdTimer = null;
	private String audioFileName = "";
	private String strError = "";
    private int  record_rest_sec = 0;
	public enum audioRecEvent{ CHANGE, ERROR };
	public enum audioRecFileProp{ FULLNAME, NAME, SIZE };
	private MediaRecorder recorder = null;
	private MediaPlayer mediaPlayer = null;
	private OnCompletionListener completionListener = new OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			Log.d(LOG_TAG, "onCompletion", 1);
			stopPlaying();
		}
	};

	AudioRec ( Context cont ) {
		try{
			context = cont;
			instance = this;
		    Log.d(LOG_TAG, "AudioRec create", 1);
		} catch (Exception e){
			instance = null;
			Log.e(LOG_TAG, "AudioRec error " + e.getMessage());
		}
	}
	/**
	 * Receivers read STATUS as the enum ordinal (0 is CHANGE, 1 is ERROR), so reordering
	 * audioRecEvent changes what they see.
	 */
	private void sendBroadcast(audioRecEvent status){
	    Log.d(LOG_TAG, "sendBroadcast " + status + " rest_sec=" + record_rest_sec, 1);
		Intent intent = new Intent(BROADCAST_ACTION);
		intent.putExtra(STATUS, status.ordinal());
		intent.putExtra(REST_SEC, record_rest_sec);
		context.sendBroadcast(intent);
	}
    public boolean isRecording(){
    	if (recording){
    	    Log.d(LOG_TAG, "isRecording " + recording, 5);
    	}
    	return recording;
    }
    /**
     * Always false while recording, even if a file name is set.
     */
    public boolean isAudioFileExist(){
    	boolean rc = false;
    	if (!recording && !TextUtils.isEmpty(audioFileName)){
    		File af = new File(audioFileName);
    	    Log.d(LOG_TAG, "isAudioFileExist " + af.exists(), 1);
    		rc = af.exists();
    	}
    	return rc;
    }
    /**
     * Without withDeleting, only the name is forgotten and the file stays on disk. A CHANGE
     * broadcast goes out only when there was a name to clear.
     */
    public void clearAudioFile(boolean withDeleting){
	    Log.d(LOG_TAG, "clearAudioFile (withdeleting) " + withDeleting, 1);
    	if (!TextUtils.isEmpty(audioFileName)){
    		File af = new File(audioFileName);
    		if (withDeleting && af.exists()){
    			try{
    				af.delete();
    			} catch (Exception e){
    				strError = "clearAudioFile error " + e.getMessage();
    				sendBroadcast(audioRecEvent.ERROR);
    			    Log.e(LOG_TAG, strError, 1);
    			    return;
    			}
    		}
    		audioFileName = "";
    		sendBroadcast(audioRecEvent.CHANGE);
    	    Log.d(LOG_TAG, "clearAudioFile end");
    	}
    }
    public boolean isPlaying(){
    	if (playing){
    	    Log.d(LOG_TAG, "isPlaying " + playing, 5);
    	}
    	return playing;
    }
    /**
     * A set recording flag with no recorder object is treated as stale and cleared, so only a live
     * recorder blocks a new start.
     */
    public void startRecord() {
    	if (instance == null){
    	    Log.e(LOG_TAG, "startRecord  don't initial");
    	    sendBroadcast(audioRecEvent.ERROR);
    	    return;
    	}
    	if (recording){
    		if (recorder != null){
	    		strError = "record already going";
	    		sendBroadcast(audioRecEvent.ERROR);
	    		return;
    		}
    		recording = false;
    	}
    	if (playing){
    		strError = "play already going";
    		sendBroadcast(audioRecEvent.ERROR);
    		return;
    	}
	    Log.d(LOG_TAG, "beg startRecord", 1);
    	long currTime = Calendar.getInstance().getTimeInMillis();
    	audioFileName = "";
    	// Billing counts default to 0 and negative values are clamped to 0. A billing exception is
    	// ignored and keeps whatever was read before it.
    	long p = 0, t = 0;
        try{
        	p = Billing.getBillingPtr().getUsedCount();
        	t = Billing.getBillingPtr().getTotalCount();
        	if (p < 0) p = 0;
        	if (t < 0) t = 0;
        } catch (Exception e){
        }
        String s = Crm.getPrefsByKey(context, "part_idpool");
        if (!TextUtils.isEmpty(s)) s = "_" + s;
        // The name is the directory, a separator, the current milliseconds, the version, the used
        // count and the total count, plus "_" and the saved part when present. For example, used 3
        // and total 10 give "..._3_10_<part>.mp4", or "..._3_10.mp4" without a part.
        String fileName = String.format("%s%s%d_%s_%d_%d%s.mp4", Utils.createDirectoriesIfNeeded(), File.separator, currTime, GlobalVariables.version, p, t, s);
	    Log.d(LOG_TAG, "startRecord " + fileName, 1);
		File outAudioFile = new File(fileName);
    	if (outAudioFile.exists()){
    		outAudioFile.delete();
    	}
    	recorder = new MediaRecorder();
    	recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    	recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
    	recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
    	recorder.setAudioEncodingBitRate(49152);
    	recorder.setOutputFile(fileName);
    	// 50 seconds is the recorder's own limit; the 30-second countdown below normally stops the
    	// recording first.
    	recorder.setMaxDuration(50000);
		recorder.setOnErrorListener(new OnErrorListener() {
			public void onError(MediaRecorder mr, int what, int extra)
			{
				sendBroadcast(audioRecEvent.ERROR);
				recording = false;
			}
		});
		// Handles the recorder's own time limit by clearing the flag, broadcasting CHANGE and
		// releasing the recorder.
		recorder.setOnInfoListener(new OnInfoListener() {
			public void onInfo(MediaRecorder mr, int what, int extra)
			{
				if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED){
					recording = false;
					sendBroadcast(audioRecEvent.CHANGE);
					if (recorder != null){
						recorder.release();
					}
				}
			    Log.d(LOG_TAG, "onInfo what = " + what + "   extra = " + extra, 1);
			}
		});
        try {
            recorder.prepare();
            recorder.start();
            recording = true;
            audioFileName = fileName;
		    Log.i(LOG_TAG, "startRecord success", 1);
            /*
             * Start a timer that updates the GUI every second
             */
            record_rest_sec = 30;
            sendBroadcast(audioRecEvent.CHANGE);
            if (cdTimer != null){
            	cdTimer.cancel();
            }
         	// The countdown sends a CHANGE each second with the remaining seconds. It cancels
         	// itself once recording was stopped elsewhere, and calls stopRecord when it runs out.
         	cdTimer = new CountDownTimer(30 * 1000, 1000){ // Show second granularity.
	     		public void onTick(long millisUntilFinished){
	         		if (!recording){
	         		    Log.i(LOG_TAG, "CountDownTimer onTick cancel", 1);
	             		cancel();
	         		}
	         		else {
	         		    // The cast applies before the division, so 29,400 ms left shows as 29.
	         		    record_rest_sec = (int) millisUntilFinished / 1000;
	         		    sendBroadcast(audioRecEvent.CHANGE);
	         		}
	         	}
	         	public void onFinish(){ // Stop the recording when the countdown ends.
	         		if (recording){
	         			stopRecord();
	         		}
	         	}
         	}.start();
        } catch (Exception e) {
			// The file name stays empty here, because it is set only after start succeeds.
			sendBroadcast(audioRecEvent.ERROR);
			strError = "startRecord error " + e.getMessage();
		    Log.e(LOG_TAG, strError);
        }
    }

    /**
     * Clears the flag and broadcasts before releasing the recorder. The recorder is set to null,
     * so the next startRecord builds a new one.
     */
    public void stopRecord() {
    	if (instance == null){
    		recording = false;
    		cdTimer.cancel();
    	    Log.d(LOG_TAG, "stopRecord  don't initial", 5);
    	    sendBroadcast(audioRecEvent.CHANGE);
    	    return;
    	}
	    Log.d(LOG_TAG, "stopRecord", 1);
		recording = false;
	    sendBroadcast(audioRecEvent.CHANGE);
        if (recorder != null){
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Needs a recorded file name and no playback under way. As in startRecord, a stale recording
     * flag without a recorder is cleared rather than blocking.
     */
    public void startPlaying(){
    	if (TextUtils.isEmpty(audioFileName)){
    		strError = "startPlaying audioFileName is empty";
    		sendBroadcast(audioRecEvent.ERROR);
		    Log.e(LOG_TAG, strError);
    		return;
    	}
    	if (playing){
    		strError = "play already going";
    		sendBroadcast(audioRecEvent.ERROR);
		    Log.d(LOG_TAG, "startPlaying " + strError, 1);
    		return;
    	}
    	if (recording){
    		if (recorder != null){
	    		strError = "record already going";
	    		sendBroadcast(audioRecEvent.ERROR);
	    		return;
    		}
    		recording = false;
    	}
	    Log.d(LOG_TAG, "startPlaying beg" + audioFileName, 1);
    	// A new player is created for each playback; completionListener calls stopPlaying when the
    	// clip ends.
    	mediaPlayer = new MediaPlayer();
    	try {
    		mediaPlayer.setDataSource(audioFileName);
    		mediaPlayer.setOnCompletionListener(completionListener);
    		mediaPlayer.prepare();
    		mediaPlayer.start();
    		playing = true;
    		sendBroadcast(audioRecEvent.CHANGE);
		    Log.d(LOG_TAG, "startPlaying", 5);
    	} catch (IOException e) {
			strError = "startPlaying error " + e.getMessage();
			sendBroadcast(audioRecEvent.ERROR);
		    Log.e(LOG_TAG, strError);
    	}
    }

    /**
     * Resets the player to its idle state rather than releasing it.
     */
    public void stopPlaying(){
	    Log.d(LOG_TAG, "stopPlaying", 5);
    	if (instance == null){
    	    Log.e(LOG_TAG, "stopPlaying  don't initial");
    	    return;
    	}
    	playing = false;
    	sendBroadcast(audioRecEvent.CHANGE);
    	if (mediaPlayer != null){
    		mediaPlayer.reset();
    	}
    }

    public String getStrError(){
    	return strError;
    }

    /**
     * A missing file clears the stored name and broadcasts ERROR, so later calls return an empty
     * string. SIZE divides by 1024, and again when the result is above 1024 K: 1,536 bytes gives
     * "1.50 Kb" and 3,145,728 bytes gives "3.00 Mb".
     */
    public String getAudioFileName(audioRecFileProp xAudioRecFileProp){
    	String rc = "";

    	if (TextUtils.isEmpty(audioFileName)){
    		return rc;
    	}
		File af = new File(audioFileName);
    	if (!af.exists()){
			strError = "getAudioFileName error - audio don't exist (" + audioFileName + ")";
		    Log.e(LOG_TAG, strError);
			audioFileName = "";
			sendBroadcast(audioRecEvent.ERROR);
    		return rc;
    	}
    	switch (xAudioRecFileProp)
    	{
	    	case FULLNAME:
	    		rc = audioFileName;
	    		break;
    		case NAME:
    			rc = af.getName();
    			break;
    		case SIZE:
	    		String sFmt = "K"; 
	    		float l = (float)af.length() / 1024;
	    		if (l > 1024){
	    			l = l / 1024;
	    			sFmt = "M";
	    		}
	    		rc = String.format("%.2f %1sb", l, sFmt);
	    		break;
    		default:
    			break;    		
    	}
    	
    	return rc;
    }
}
