/*
 * Runs an import of a zip archive off the UI thread behind a spinner dialog that cannot be
 * cancelled. doInBackground passes params[0] as the zip path to ImportManager, with the
 * saved-location preference as the destination, and turns any exception into a false result plus
 * its message. onPostExecute then shows a success or error toast, calls the listener with
 * zipFilePath and dismisses the dialog.
 */
package com.velraria.dictomate.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.velraria.dictomate.Prefs;
import com.velraria.dictomate.R;

public class ImportAsyncTask extends AsyncTask<String, Long, Boolean> {

	private ProgressDialog pd;
	private Context context;
	/**
	 * Filled from the caught exception's message and appended to the error toast.
	 */
	private String error = "";
	/**
	 * Used only in the success toast and the listener callback, and stays empty unless
	 * setZipFilePath is called before the result arrives.
	 */
	private String zipFilePath = "";
	private OnPostExecListener onPostExecListener = null;

	public ImportAsyncTask(Context context, OnPostExecListener onPostExecListener) {
		super();
		this.context = context;
		this.onPostExecListener = onPostExecListener;
	}

	@Override
	protected void onPreExecute() {
		pd = new ProgressDialog(context);
		pd.setTitle(R.string.importProgressTitle);
		pd.setMessage(context.getResources().getString(R.string.importProgressText));
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.show();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		try{
			ImportManager importManager = new ImportManager(context, params[0], Prefs.getSaveToPreference(context));
			importManager.doImportFromZip();
		}catch(Exception e){
			e.printStackTrace();
			error = e.getMessage();
			return false;
		}
		return true;
	}
	@Override
	protected void onPostExecute(Boolean result) {
		if (!result) {
			Toast.makeText(context, context.getResources().getString(R.string.importError) + " " + error,
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(context, context.getResources().getString(R.string.importMessage) + zipFilePath,
					Toast.LENGTH_LONG).show();
		}
		// Called for both outcomes, so the listener passed to the constructor must not be null.
		onPostExecListener.onPostExecute(zipFilePath);
		pd.dismiss();
	}
	public String getZipFilePath() {
		return zipFilePath;
	}
	public void setZipFilePath(String zipFilePath) {
		this.zipFilePath = zipFilePath;
	}
	public interface OnPostExecListener {
		void onPostExecute(String filePath);
	}
}
