/*
 * Holds a device's address, link type and display name, where the advertised name "AIRseria" is
 * shown as "Xact BLE".
 */
package com.belsadex.xactcomms;

class BtDevice {
    enum DeviceType {BT, BLE, NA}

    final String address;
    final DeviceType type;
    private final String name;

    BtDevice(String deviceName, String deviceAddress, DeviceType deviceType) {
        if (deviceName.equals("AIRseria")) {
            name = "Xact BLE";
        } else {
            name = deviceName;
        }
        address = deviceAddress;
        type = deviceType;
    }

    @Override
    public String toString() {
        // Returns only the display name, so the address and type never appear in the text.
        return name;
    }
}
