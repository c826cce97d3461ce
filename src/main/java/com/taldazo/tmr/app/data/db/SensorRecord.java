/*
 * Holds one stored BLE sensor reading. The defaults -1 and -999 mark missing values; the DAO
 * treats temperature at or below -999 as invalid.
 */
package com.taldazo.tmr.app.data.db;

public class SensorRecord {
    public long id;
    public String address;
    public String name;
    public int battery = -1;
    public float temperature = -999;
    public float humidity = -1;
    public int rssi;
    public double distance;
    public String dwjd = "0.00";
    public String dwwd = "0.00";
    public int uploaded;
    public long uploadedAt;
    public long createdAt;
    public String batchId;
    public String nsid;
    public String dqzl;
}
