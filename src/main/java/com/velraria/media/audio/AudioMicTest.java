package com.velraria.media.audio;

import android.content.Context;
import android.media.MediaRecorder;

import com.velraria.dictomate.Prefs;

public class AudioMicTest {
	private MediaRecorder recorder;
	private Context context;
	public AudioMicTest(Context context){
		recorder=null;
		this.context=context;
	}
	/**
	 * Probes a source with a real AMR recording. Any exception during setup, prepare or start
	 * reports it as unsupported.
	 */
	public boolean isMicSupported(int mic){
		try {
	        recorder=new MediaRecorder();
	        recorder.setAudioSource(mic);
	        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
	        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
	        recorder.setMaxDuration(10000); // 10 seconds = 10,000 miliseconds
	        
	        recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
	            
	            @Override
	            public void onInfo(MediaRecorder mr, int what, int extra) {
	                System.out.println("Stopped");
	                if(MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED==what){
	                    recorder.stop();
	                    recorder.release();
	                }
	            }
	        });
	        String saveTo=Prefs.getSaveToPreference(context);
	        // The probe writes a file next to the saved recordings path.
	        recorder.setOutputFile(saveTo+"_test_"+".3gp");
	        recorder.prepare();
	        recorder.start();
	        // Stopping right after start throws if no audio was captured yet; the source started,
	        // so it is still supported.
	        try {
	            recorder.stop();
	        } catch (RuntimeException e) {
	            e.printStackTrace();
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	        return false;
	    }finally{
	        // Runs on every path, so the recorder is freed on both success and failure.
	        if(recorder!=null){
	            recorder.release();
	            recorder=null;
	        }
	    }
		return true;
	}
}
