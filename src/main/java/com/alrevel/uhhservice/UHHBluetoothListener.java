/*
 * Callback contract for Bluetooth events and status changes, each reported with the raw
 * BluetoothDevice.
 */
package com.alrevel.uhhservice;

import android.bluetooth.BluetoothDevice;

public interface UHHBluetoothListener
{
    public void onBluetoothEvent(UHHWirelessManager.UHHWirelessEvent action, BluetoothDevice device);

    public void onBluetoothStatusChange(UHHWirelessManager.UHHWirelessStatus status, BluetoothDevice device);
}
