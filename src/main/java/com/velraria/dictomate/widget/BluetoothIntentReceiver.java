/*
 * On any broadcast it gets a profile listener from BluetoothUtil and asks the default adapter for
 * a proxy to the profile whose id comes from BluetoothUtil.getInputDeviceHiddenConstant. It
 * returns early, requesting nothing, on a device with no adapter.
 */
package com.velraria.dictomate.widget;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velraria.dictomate.util.BluetoothUtil;

public class BluetoothIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        BluetoothProfile.ServiceListener profileListener = BluetoothUtil.detectBluetooth(context);

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            // Device does not support Bluetooth
            Log.d("Bluetooth SCan", "Bluetooth not supported by device");
            return;
        }

        // The proxy is not returned here; the adapter delivers it later to the listener's
        // onServiceConnected.
        mBluetoothAdapter.getProfileProxy(context, profileListener, BluetoothUtil.getInputDeviceHiddenConstant());
    }

}
