/*
 * Plain record that ForegroundService adds to a Firestore collection: tenant, user, project and
 * activity from the service options, the UTC send time, the last known coordinates (0 when none
 * yet) and the devices seen since the previous report.
 */
package com.telvitro.cordova.foregroundservice;

import java.util.ArrayList;

public class BLEDeviceReport {
    public String TenantId;
    public String UserId;
    public int ProjectId;
    public int ActivityId;
    public String Timestamp;
    public double Lat;
    public double Lng;
    public ArrayList<BLEDevice> Devices;

    public BLEDeviceReport(String TenantId, String UserId, int ProjectId, int ActivityId, String Timestamp, double Lat, double Lng, ArrayList<BLEDevice> Devices) {
        this.TenantId = TenantId;
        this.UserId = UserId;
        this.ProjectId = ProjectId;
        this.ActivityId = ActivityId;
        this.Timestamp = Timestamp;
        this.Lat = Lat;
        this.Lng = Lng;
        this.Devices = Devices;
    }
}
