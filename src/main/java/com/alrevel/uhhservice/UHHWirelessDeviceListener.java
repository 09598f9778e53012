package com.alrevel.uhhservice;

/**
 * Events and status changes of one wireless device, passed between an interface and its
 * connections.
 */
public interface UHHWirelessDeviceListener {
    void onWirelessDeviceEvent(UHHWirelessManager.UHHWirelessEvent event, UHHDevice device);

    void onWirelessDeviceStatusChange(UHHWirelessManager.UHHWirelessStatus status, UHHDevice device);
}
