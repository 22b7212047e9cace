/*
 * Runs an export in the background. It shows a spinner dialog that cannot be cancelled, writes
 * export.json and the matching recordings into a numbered zip under exportPath, then shows a toast
 * with either the zip path or the error and passes the zip path to the listener. Compress observes
 * Export, so each recording file is zipped as its metadata is written, and the JSON file is added
 * last.
 */
package com.velraria.dictomate.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.velraria.dictomate.R;

import java.io.IOException;

public class ExportAsyncTask extends AsyncTask<Long, Long, Boolean> {

	private ProgressDialog pd;
    /**
     * Set on the background thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground has finished.
     */
    private String error = "";
    private String exportPath;
    private Context context;
    private String zipFilePath = "";
    private OnPostExecListener onPostExecListener = null;
    
    public interface OnPostExecListener {
        public void onPostExecute(String string);
    }
	
	public ExportAsyncTask(String exportPath, Context context, OnPostExecListener listener){
		super();
		this.exportPath = exportPath;
		this.context = context;
        onPostExecListener = listener;
	}
	
	@Override 
    protected void onPreExecute() { 
		pd = new ProgressDialog(context);     
        pd.setTitle(R.string.exportProgressTitle);
        pd.setMessage(context.getResources().getString(R.string.exportProgressText)); 
        pd.setIndeterminate(true);
     	pd.setCancelable(false);
     	pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.show(); 
	}

	@Override
	protected Boolean doInBackground(Long... recordingIds) {
		 zipFilePath = FileUtil.incrementFileName(exportPath + "export0.zip");
		 Compress compress = new Compress(zipFilePath);
		 try {
			compress.openZip();

			Export export = new Export(context, exportPath);
			export.registerObserver(compress);
			export.writeExport(recordingIds);
			// Removed before the JSON file is added, so only recording files pass through the
			// observer.
			export.removeObserver(compress);
			
			// Added after writeExport because the JSON file is complete only once its writer has
			// been closed.
			compress.addFile(exportPath + export.getJsonFile());
			
		} catch (Exception e) {
			e.printStackTrace();
			error = e.getMessage();
			return false;
		} finally{
			
			try {
				// Runs on both success and failure to finish the archive, and an error while
				// closing is only logged.
				compress.closeZip();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return true;
	}
	
	@Override 
     protected void onPostExecute(Boolean result) { 
		 
		if(!result){
			     	
			Toast.makeText(context, context.getResources().getString(R.string.exportError) + " " +error, Toast.LENGTH_LONG).show();
		}else{
			Toast.makeText(context, context.getResources().getString(R.string.exportedMessage) +""+zipFilePath, Toast.LENGTH_LONG).show();
		}
		 
		// Also called on failure with the possibly incomplete zip path, and the listener must not
		// be null.
		onPostExecListener.onPostExecute(zipFilePath);
		pd.dismiss();  	    
    }

	public String getZipFilePath() {
		return zipFilePath;
	}

	public void setZipFilePath(String zipFilePath) {
		this.zipFilePath = zipFilePath;
	}

}
