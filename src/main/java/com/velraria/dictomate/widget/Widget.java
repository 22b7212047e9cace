/*
 * Draws the home-screen recording widget and keeps its buttons in step with recording state
 * announced by broadcasts. onUpdate lays out the idle view, whose record button sends a
 * START_FROM_WIDGET broadcast to WidgetServiceProxy, but skips this while the static running flag
 * is set. onReceive rebuilds the layout for every instance of this provider on a start, interval,
 * stop or bookmark broadcast, setting labels and click targets; start and interval broadcasts set
 * running, stop clears it. Each handler builds a fresh RemoteViews, so the update carries only the
 * labels and click targets that handler sets.
 */
package com.velraria.dictomate.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.velraria.dictomate.R;

public class Widget extends AppWidgetProvider {

	/**
	 * Actions matched in onReceive; the first two also switch the running flag.
	 */
	public static final String STARTED_RECORDING = "com.velraria.dictomate.widget.Widget.STARTED_RECORDING";
	public static final String STOPPED_RECORDING = "com.velraria.dictomate.widget.Widget.STOPPED_RECORDING";
	public static final String BOOKMARKED_RECORDING = "com.velraria.dictomate.widget.Widget.BOOKMARKED_RECORDING";

	/**
	 * Set true on a start or interval broadcast and false on a stop broadcast; onUpdate redraws
	 * nothing while it is set. Static, because each broadcast reaches a new provider instance.
	 */
	private static boolean running = false;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		final int N = appWidgetIds.length;
        Log.d(getClass().getName(), "Entered onUpdate");
        
        // Perform this loop procedure for each App Widget that belongs to this
        // provider
        for (int i=0; (i<N)&&(!running); i++) {
            int appWidgetId = appWidgetIds[i];
            UpdateOneWidget(context, appWidgetId);
        }
        
		
	}

	@SuppressWarnings("deprecation")
	public static void UpdateOneWidget(Context context, int widget) {
        Log.d("Widget.class","Updating widget:"+widget);

		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		Intent launchRecording = new Intent(context,
				WidgetServiceProxy.class);
		launchRecording.setAction("START_FROM_WIDGET");
		views.setOnClickPendingIntent(R.id.widgetRecordButton, PendingIntent
				.getBroadcast(context, 0, launchRecording,
						PendingIntent.FLAG_UPDATE_CURRENT));

		// Update the widget
		manager.updateAppWidget(widget, views);
	}
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
        Log.d(getClass().getName(),"On Receive Intent");
		// Start and interval pings draw the recording layout: the record button is labelled Stop
		// and sends a "stopRecording" broadcast, and the bookmark button sends "bookmark". These
		// intents carry only an action and no component, so any receiver registered for that
		// action gets them.
		if (intent.getAction().equals(STARTED_RECORDING) || intent.getAction().equals("updateInterval")) {
			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.widget);
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
	        Log.d(getClass().getName(),"Intent, started Recording/Update Interval ping");

			views.setTextViewText(R.id.widgetRecordButton, "Stop");

			
			// Both PendingIntents use request code 0, but their actions differ, so they stay
			// distinct and neither replaces the other.
			views.setOnClickPendingIntent(R.id.widgetRecordButton, PendingIntent.getBroadcast(context, 0, new Intent("stopRecording"), PendingIntent.FLAG_UPDATE_CURRENT));
			views.setOnClickPendingIntent(R.id.widgetBookmarkButton, PendingIntent.getBroadcast(context, 0, new Intent("bookmark"), PendingIntent.FLAG_UPDATE_CURRENT));
			running = true;
			// Updating by ComponentName applies the same views to every instance of this widget
			// rather than to one id.
			manager.updateAppWidget(new ComponentName(context, Widget.class),
					views);
		}

		// Stop restores the idle click target as UpdateOneWidget does, sets both labels, and
		// clears running so later onUpdate calls redraw again.
		if (intent.getAction().equals(STOPPED_RECORDING)) {
			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.widget);
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
	        Log.d(getClass().getName(),"Intent, stopped Recording");
			views.setTextViewText(R.id.widgetRecordButton, "Start");
			views.setTextViewText(R.id.widgetBookmarkButton, "Bookmark");

			Bundle extras = intent.getExtras();
			// Stays -1 when there are no extras, and becomes INVALID_APPWIDGET_ID when extras
			// exist without the id; either value is forwarded unchanged.
			int appWidgetID = -1;
			if (extras != null) {
				appWidgetID = extras.getInt(
						AppWidgetManager.EXTRA_APPWIDGET_ID,
						AppWidgetManager.INVALID_APPWIDGET_ID);
			}

			Intent launchRecording = new Intent(context,
					WidgetServiceProxy.class);
			launchRecording.setAction("START_FROM_WIDGET");
			// PendingIntent matching ignores extras, so this is the same PendingIntent
			// UpdateOneWidget uses; FLAG_UPDATE_CURRENT replaces its extras, and whichever ran
			// last decides what it carries.
			launchRecording.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					appWidgetID);
			views.setOnClickPendingIntent(R.id.widgetRecordButton, PendingIntent
					.getBroadcast(context, 0, launchRecording,
							PendingIntent.FLAG_UPDATE_CURRENT));


			running = false;
			manager.updateAppWidget(new ComponentName(context, Widget.class),
					views);
		}
		
		// Shows "Bookmark:" plus the BookmarkNumber extra, so 3 gives "Bookmark:3", and getInt
		// gives 0 when the key is absent. It resets both click targets but leaves running alone
		// and sets no record label, so that label shows the layout's default.
		if (intent.getAction().equals(BOOKMARKED_RECORDING)) {
			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.widget);
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
	        Log.d(getClass().getName(),"Intent, Bookmark recording");
			Bundle extras = intent.getExtras();
			int bookmarkValue = 0;
			if (extras != null) {
				bookmarkValue = extras.getInt("BookmarkNumber");
			}
			views.setTextViewText(R.id.widgetBookmarkButton, "Bookmark:" + bookmarkValue);


			views.setOnClickPendingIntent(R.id.widgetRecordButton, PendingIntent
					.getBroadcast(context, 0, new Intent("stopRecording"), PendingIntent.FLAG_UPDATE_CURRENT));

			views.setOnClickPendingIntent(R.id.widgetBookmarkButton, PendingIntent
					.getBroadcast(context, 0, new Intent("bookmark"), PendingIntent.FLAG_UPDATE_CURRENT));


			manager.updateAppWidget(new ComponentName(context, Widget.class),
					views);
		}
	}
}
