/*
 * Bluetooth helpers: one lists the names of bonded devices, one finds the input-device profile
 * number by reflection, and one builds a profile listener that ties the wake lock held by
 * Singleton to a single connected input device. The listener acquires the lock when exactly one
 * device is connected and its name equals the saved preference. It releases the lock when no
 * device is connected or when the input profile service disconnects. In other cases it only logs.
 */
package com.velraria.dictomate.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.velraria.dictomate.Prefs;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BluetoothUtil {


    public static List<String> getBondedDevices() {

        BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bondedDevices = bta.getBondedDevices();

        List<String> names = new ArrayList<String>();

        // Names come straight from getName, so two devices can give the same name, and the order
        // follows the set's iteration order.
        for (BluetoothDevice device : bondedDevices) {
            names.add(device.getName());
        }

        return names;
    }

    public static int getInputDeviceHiddenConstant() {
        // getFields returns only public fields, so the checks below narrow the search to public
        // static final constants.
        Field[] fields = BluetoothProfile.class.getFields();

        for (Field field : fields) {
            int mod = field.getModifiers();
            if (Modifier.isStatic(mod) && Modifier.isPublic(mod) && Modifier.isFinal(mod)) {
                try {
                    // Either field name is accepted, and the first field found is returned.
                    if (field.getName().equals("INPUT_DEVICE") || field.getName().equals("HID_HOST")) {
                        return field.getInt(null);
                    }
                } catch (Exception e) {
                    Log.e("MainActivity", e.toString(), e);
                }
            }
        }

        // -1 means neither field was found or could be read.
        return -1;
    }

    public static BluetoothProfile.ServiceListener detectBluetooth(final Context context) {

        return new BluetoothProfile.ServiceListener() {

            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                // The proxy is stored for every profile that connects, not only the input profile.
                Singleton instance = Singleton.getInstance();
                Log.i("btclass", "" + profile);
                instance.setBtProfile(proxy);
                // The profile number is looked up by reflection again on each callback.
                if (profile == BluetoothUtil.getInputDeviceHiddenConstant()) {
                    try {
                        // Blocks the callback thread for half a second before reading the
                        // connected devices.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    List<BluetoothDevice> devices = proxy.getConnectedDevices();
                    Log.i("btDevices", "" + devices.size());
                    if (devices.size() == 1) {
                        BluetoothDevice device = devices.get(0);

                        String selectedBtDevice = Prefs.getBtDeviceSelection(context);

                        // Devices are matched by name only, so two devices with the same name are
                        // treated alike.
                        if (selectedBtDevice.equals(device.getName())) {
                            Log.d("btName", "Match found from prefs:" + device.getName());
                            //we have a match here
                            if (!instance.getWl().isHeld()) {
                                instance.getWl().acquire();
                                Log.d("btName", "Setting wake lock:" + device.getName());

                            }
                        }

                        Log.d("btName", device.getName());

                    } else if (devices.size() == 0) {
                        //no devices connected
                        if (instance.getWl().isHeld()) {
                            instance.getWl().release();
                            Log.d("btName", "Releasing wake lock:");
                        }
                    } else {
                        // With two or more devices connected, the wake lock keeps whatever state
                        // it had.
                        Log.i("btclass", "We have more than the expected one device connected");
                    }
                }

            }

            public void onServiceDisconnected(int profile) {
                Log.d("BtUtil", "Disconnected");
                // Only a disconnect of the input profile releases the lock.
                if (BluetoothUtil.getInputDeviceHiddenConstant() == profile) {
                    Singleton instance = Singleton.getInstance();
                    if(instance.getWl().isHeld()) {

                        instance.getWl().release();
                    }
                }


            }
        };

    }
}
