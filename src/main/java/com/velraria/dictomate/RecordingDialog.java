/*
 * Shows a dialog for renaming one Recording: it fills an edit box with the current name and, when
 * Save is pressed, writes the chosen name back through the supplied DAO and closes.
 */
package com.velraria.dictomate;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.velraria.dictomate.metadata.db.Recording;
import com.velraria.dictomate.metadata.db.RecordingDAO;

public class RecordingDialog extends Dialog implements View.OnClickListener {

	private EditText recordingText;
	private String tmpRecordingName;
	private RecordingDAO recordingDAO = null;
	private Recording recording;

	public RecordingDialog(Context context, Recording recording, RecordingDAO recordingDAO) {
		super(context);
		this.recording = recording;
		this.recordingDAO = recordingDAO;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// With a null recording nothing is set up, not even the base onCreate, so no views exist.
		if (recording != null) {
			super.onCreate(savedInstanceState);
			
			setTitle(R.string.editRecording);
			setContentView(R.layout.recording_dialog);

			recordingText = (EditText) findViewById(R.id.editTextRecording);
			recordingText.setText(recording.getName());
			recordingText.setOnClickListener(this);

			findViewById(R.id.recordingSaveButton).setOnClickListener(this);
			// The name at open time is kept as the fallback used by the save button.
			tmpRecordingName = recording.getName();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		if (id == R.id.recordingSaveButton) {
			// Blank or whitespace-only text keeps the original name; otherwise the untrimmed text
			// is saved, so " Memo " is stored with its spaces.
			String name = (recordingText.getText().toString().trim().length() != 0) ? recordingText.getText().toString() : tmpRecordingName;
			recording.setName(name);
			recordingDAO.update(recording);
			dismiss();
		}
	}
}
