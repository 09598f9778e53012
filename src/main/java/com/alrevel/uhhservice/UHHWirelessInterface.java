package com.alrevel.uhhservice;

/**
 * One wireless transport (Bluetooth, Wi-Fi Direct) as UHHWirelessManager drives it.
 */
public interface UHHWirelessInterface {
    void startDiscovery();

    void cancelDiscovery();

    boolean addUHHDeviceListener(UHHDevice device);

    boolean removeUHHDeviceListener(UHHDevice device);

    boolean isAvailable();

    boolean start();

    void pause();

    void stop();

    boolean isConnected();

    int getNumberOfVelletiaDevices();
}
