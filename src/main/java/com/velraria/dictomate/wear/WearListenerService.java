/*
 * Turns messages from a paired wearable into the phone's recording controls. Each message's path
 * is compared with three constants. The start path launches RecordingService, which begins a take
 * in its onCreate. The stop and bookmark paths become "stopRecording" and "bookmark" broadcasts,
 * which RecordingService's receivers handle. The other callbacks only defer to the base class.
 */
package com.velraria.dictomate.wear;

import android.content.Intent;

import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;
import com.velraria.dictomate.widget.RecordingService;

public class WearListenerService extends WearableListenerService {

    public static final String START_RECORDING_PATH = "/start/Recording";
    public static final String STOP_RECORDING_PATH = "/stop/Recording";
    public static final String DO_BOOKMARK_PATH = "/do/Bookmark";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        super.onDataChanged(dataEvents);
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        if (messageEvent.getPath().equals(START_RECORDING_PATH)) {
            // If RecordingService is already running, its onCreate is not run again, so no second
            // take begins.
            startService(new Intent(getApplicationContext(), RecordingService.class));
        } else if (messageEvent.getPath().equals(STOP_RECORDING_PATH)) {
            sendBroadcast(new Intent("stopRecording"));
        }
        // This test stands apart from the start/stop chain, but the three paths differ, so one
        // message triggers at most one action.
        if (messageEvent.getPath().equals(DO_BOOKMARK_PATH)) {
            sendBroadcast(new Intent("bookmark"));
        }
    }

    @Override
    public void onPeerConnected(Node peer) {
        super.onPeerConnected(peer);
    }

}
