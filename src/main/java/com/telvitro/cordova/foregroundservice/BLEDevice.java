/*
 * Plain record of one BLE sighting: the MAC or name it is keyed by, signal strength, transmit
 * power, UTC sighting time and, for MAC-matched devices, hex advertising bytes.
 */
package com.telvitro.cordova.foregroundservice;

public class BLEDevice {
    public String Name;
    public int Rssi;
    public int TxPower;
    public String LastSeen;
    public String AdvertisingDataRaw;

    public BLEDevice(String Name, int Rssi, int TxPower, String LastSeen) {
        this.Name = Name;
        this.Rssi = Rssi;
        this.TxPower = TxPower;
        this.LastSeen = LastSeen;
    }
}
