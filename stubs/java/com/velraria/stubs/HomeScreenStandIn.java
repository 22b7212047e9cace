package com.velraria.stubs;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Stand-in for the home screen that hosts the app's widgets (Robolectric's AppWidgetManager
 * shadow, registered in robolectric.properties), adding what it lacks: an update addressed to a
 * provider reaches every widget of that provider, as on a phone.
 */
@Implements(AppWidgetManager.class)
public class HomeScreenStandIn extends ShadowAppWidgetManager {

    @RealObject
    private AppWidgetManager manager;

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(manager.getAppWidgetIds(provider), views);
    }
}
