package com.velraria.dictomate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.Button;

import com.google.android.gms.wearable.MessageEvent;
import com.velraria.dictomate.metadata.db.BookmarkDAO;
import com.velraria.dictomate.metadata.db.RecordingDAO;
import com.velraria.dictomate.util.Singleton;
import com.velraria.dictomate.wear.WearListenerService;
import com.velraria.dictomate.widget.RecordingService;
import com.velraria.dictomate.widget.Widget;
import com.velraria.stubs.MicrophoneStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 18 to 20: recording run from the home-screen widget, a Bluetooth remote and a watch.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {

    /** The service the system starts for the intent the app just sent. */
    private static ServiceController<RecordingService> systemStartsService() {
        // Robolectric records started services but does not run them. This takes the intent the
        // app passed to startService, checks that it names RecordingService, and builds the
        // service from that same intent so its extras reach onStartCommand. It must follow the
        // action that starts recording; with no pending intent, getComponent fails on null.
        Intent started = shadowOf(App.context()).getNextStartedService();
        assertEquals(RecordingService.class.getName(), started.getComponent().getClassName());
        ServiceController<RecordingService> service =
                Robolectric.buildService(RecordingService.class, started).create().startCommand(0, 1);
        App.idle(0);
        return service;
    }

    /**
     * Counts the bookmarks of the first recording the DAO returns. Each test here makes exactly
     * one recording, so that is the one under test. With no recording, get(0) throws.
     */
    private static long bookmarkCount() {
        RecordingDAO recordings = new RecordingDAO(App.context());
        long id = recordings.getAllRecordings().get(0).getId();
        return new BookmarkDAO(App.context()).getBookmarksForRecording(id).size();
    }

    /**
     * Reads a widget button's text from the view Robolectric inflates for that widget id, so it
     * reflects the latest views the provider pushed.
     */
    private static String label(ShadowAppWidgetManager widgets, int widget, int button) {
        return ((Button) widgets.getViewFor(widget).findViewById(button)).getText().toString();
    }

    @Test
    public void widgetStartsBookmarksAndStops() {
        App.launch();
        MicrophoneStandIn.feed(App.tone(440, 5));
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(App.context()));
        int widget = widgets.createWidget(Widget.class, R.layout.widget);

        // The click must come before systemStartsService, which consumes the intent this click
        // causes.
        widgets.getViewFor(widget).findViewById(R.id.widgetRecordButton).performClick();
        App.idle(0);
        ServiceController<RecordingService> service = systemStartsService();
        assertEquals("Stop", label(widgets, widget, R.id.widgetRecordButton));
        // This idled second becomes the recording length checked at the end, which must be within
        // 200 of 1000.
        App.idle(1000);
        widgets.getViewFor(widget).findViewById(R.id.widgetBookmarkButton).performClick();
        App.idle(0);
        assertEquals("Bookmark:1", label(widgets, widget, R.id.widgetBookmarkButton));
        // The home screen's periodic update mid-recording (on a phone each broadcast reaches a new
        // provider instance) leaves the record button stopping the recording.
        new Widget().onReceive(App.context(), new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widget}));
        assertEquals(1, bookmarkCount());
        widgets.getViewFor(widget).findViewById(R.id.widgetRecordButton).performClick();
        App.idle(0);
        // Destroyed only after the stop click, so the service handles the stop while it is still
        // running.
        service.destroy();
        assertEquals("Start", label(widgets, widget, R.id.widgetRecordButton));
        assertEquals(1000, new RecordingDAO(App.context()).getAllRecordings().get(0).getLength(), 200);
    }

    @Test
    public void bluetoothRemoteHoldsTheWakeLockAndItsKeysRecordAndBookmark() {
        MainActivity main = App.launch().get();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Any well-formed address works; the name set next is what the btDeviceSelection
        // preference holds.
        BluetoothDevice remote = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(remote).setName("Clicker");
        App.setPref("btDeviceSelection", "Clicker");
        List<BluetoothDevice> connected = new ArrayList<>();
        // The proxy stands in for the input-device profile. getConnectedDevices returns a copy of
        // the connected list as it is at the moment of the call, and every other method returns
        // null. Editing the list therefore changes what the app sees on its next query.
        BluetoothProfile inputDevices = (BluetoothProfile) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{BluetoothProfile.class}, (proxy, method, args) ->
                        "getConnectedDevices".equals(method.getName()) ? new ArrayList<>(connected) : null);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HID_HOST, inputDevices);

        // Added before the connect broadcast, so the profile already lists the remote when the app
        // handles it.
        connected.add(remote);
        App.sendAndIdle(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, remote));
        assertTrue(Singleton.getInstance().getWl().isHeld());

        MicrophoneStandIn.feed(App.tone(440, 5));
        long now = SystemClock.uptimeMillis();
        // Only ACTION_UP events are sent. ENTER starts recording, VOLUME_UP bookmarks and a second
        // ENTER stops, as the checks after each one show.
        main.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0));
        ServiceController<RecordingService> service = systemStartsService();
        App.idle(500);
        main.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP, 0));
        App.idle(0);
        assertEquals(1, bookmarkCount());
        main.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0));
        App.idle(0);
        service.destroy();
        assertFalse(Singleton.getInstance().getRecording());

        // Cleared before the disconnect broadcast, so the profile reports no device and the wake
        // lock is seen as released.
        connected.clear();
        App.sendAndIdle(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, remote));
        assertFalse(Singleton.getInstance().getWl().isHeld());
    }

    private static MessageEvent message(String path) {
        return (MessageEvent) Proxy.newProxyInstance(MessageEvent.class.getClassLoader(), new Class<?>[]{MessageEvent.class},
                (proxy, method, args) -> "getPath".equals(method.getName()) ? path
                        : "getData".equals(method.getName()) ? new byte[0] : null);
    }

    @Test
    public void watchMessagesStartBookmarkAndStop() {
        App.launch();
        MicrophoneStandIn.feed(App.tone(440, 5));
        WearListenerService watch = Robolectric.buildService(WearListenerService.class).create().get();
        watch.onMessageReceived(message(WearListenerService.START_RECORDING_PATH));
        ServiceController<RecordingService> service = systemStartsService();
        App.idle(1000);
        watch.onMessageReceived(message(WearListenerService.DO_BOOKMARK_PATH));
        App.idle(0);
        assertEquals(1, bookmarkCount());
        watch.onMessageReceived(message(WearListenerService.STOP_RECORDING_PATH));
        App.idle(0);
        service.destroy();
        assertFalse(Singleton.getInstance().getRecording());
        assertEquals(1000, new RecordingDAO(App.context()).getAllRecordings().get(0).getLength(), 200);
    }
}
