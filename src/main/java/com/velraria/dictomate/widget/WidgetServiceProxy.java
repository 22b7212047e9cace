/*
 * Relays the widget's START_FROM_WIDGET click broadcast into a start of RecordingService, the only
 * action it handles.
 */
package com.velraria.dictomate.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class WidgetServiceProxy extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("WidgetServicePxy.class","Updating widget:");
		

		if (intent.getAction().equals("START_FROM_WIDGET")) {

			Log.d("WidgetServicePxy.class","Found Action Start Widget widget:");
			Intent startW = new Intent(context,RecordingService.class);
			
			// From Android O on, a service started from the background must go through
			// startForegroundService and then call startForeground soon after.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				context.startForegroundService(startW);
			}
			else
			{
			  context.startService(startW);
			}
		}

	}

}
