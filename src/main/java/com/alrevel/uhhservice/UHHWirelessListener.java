package com.alrevel.uhhservice;

import android.content.Context;

/**
 * What a wireless interface reports to its owner: device links as they open and close, and
 * events and status changes of its devices.
 */
public interface UHHWirelessListener {
    Context getContext();

    boolean addUHHDeviceListener(UHHDevice device);

    boolean removeUHHDeviceListener(UHHDevice device);

    void onUHHWirelessEvent(UHHWirelessManager.UHHWirelessEvent event, UHHDevice device);

    void onUHHWirlessStatusChange(UHHWirelessManager.UHHWirelessStatus status, UHHDevice device);
}
