/*
 * Serializable holder for a user's profile, the vehicle bound to that user, and the Wi-Fi,
 * network, video, LED and Bluetooth settings that go with it. Each field is reached through a
 * plain getter and setter that does no checking. The vehicle type code drives the three vehicle
 * tests and getVehicleTypeDesc. Because the class is Serializable, a whole User can be passed as
 * an Intent extra, as AdminActivity does under the key "user".
 */
package com.taldazo.tmr.app.data.model;

import java.io.Serializable;

/**
 * 用户信息类
 */
public class User implements Serializable {

    /**
     * Fixed stream version; changing this value makes User objects written with the old value fail
     * to read back.
     */
    private static final long serialVersionUID = 1L;

    private long id;
    private String userId;       // 用户ID/Key项
    private String userNo;       // 用户编号(编码项)
    private String userName;     // 用户名称
    private String shift;        // 值班
    private String vehicleNo;    // 绑定搅拌车牌(编码项)
    private String vehicleName;  // 绑定车辆名称
    /**
     * A new User holds 0 here, so it reports itself as a mixing vehicle until setVehicleType is
     * called.
     */
    private int vehicleType;     // 绑定车辆类型(0:搅拌,1:喂料,2:推料)
    private String wifi;         // 要连接的wifi名
    private String cmet;
    private String cpwd;         // 要连接的wifi密码

    private String ipAddress;    // IP地址
    private String btmac;        // 蓝牙门禁名
    private String clxh;         // 车辆型号
    private int ipPort;          // MainPort
    private String videoAddress; // VideoAddr
    private int videoPort;       // VideoPort
    private String ledAddress;   // LedAddr
    private int ledPort;         // LedPort
    private String key;          // keym
    private String imei;         // IMEI号
    private String ztbh;         // 系统编号
    private int version;
    private long lastLoginTime;
    // Getter和Setter方法
    public long getId() { return id; }
    public void setId(long id) { this.id = id; }


    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }

    public String getUserNo() { return userNo; }
    public void setUserNo(String userNo) { this.userNo = userNo; }

    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }

    public String getShift() { return shift; }
    public void setShift(String shift) { this.shift = shift; }

    public String getVehicleNo() { return vehicleNo; }
    public void setVehicleNo(String vehicleNo) { this.vehicleNo = vehicleNo; }

    public String getVehicleName() { return vehicleName; }
    public void setVehicleName(String vehicleName) { this.vehicleName = vehicleName; }

    public int getVehicleType() { return vehicleType; }


    public int getVersion() { return version; }
    public void setVersion(int version) { this.version = version; }

    public void setVehicleType(int vehicleType) { this.vehicleType = vehicleType; }

    public String getWifi() { return wifi; }
    public void setWifi(String wifi) { this.wifi = wifi; }

    public String getCnet() { return cmet; }
    public void setCnet(String cmet) { this.cmet = cmet; }

    public String getCpwd() { return cpwd; }
    public void setCpwd(String cpwd) { this.cpwd = cpwd; }

    public String getIpAddress() { return ipAddress; }
    public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }

    public String getBtmac() { return btmac; }
    public void setBtmac(String btmac) { this.btmac = btmac; }

    public String getClxh() { return clxh; }
    public void setClxh(String clxh) { this.clxh = clxh; }

    public int getIpPort() { return ipPort; }
    public void setIpPort(int ipPort) { this.ipPort = ipPort; }

    public String getVideoAddress() { return videoAddress; }
    public void setVideoAddress(String videoAddress) { this.videoAddress = videoAddress; }

    public int getVideoPort() { return videoPort; }
    public void setVideoPort(int videoPort) { this.videoPort = videoPort; }

    public String getLedAddress() { return ledAddress; }
    public void setLedAddress(String ledAddress) { this.ledAddress = ledAddress; }

    public int getLedPort() { return ledPort; }
    public void setLedPort(int ledPort) { this.ledPort = ledPort; }

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }

    public String geImei() { return imei; }
    public void setImei(String imei) { this.imei = imei; }

    public String getZtbh() { return ztbh; }
    public void setZtbh(String ztbh) { this.ztbh = ztbh; }

    public long getLastLoginTime() { return lastLoginTime; }
    public void setLastLoginTime(long lastLoginTime) { this.lastLoginTime = lastLoginTime; }


    /**
     * 判断是否为搅拌车
     */
    public boolean isMixingVehicle() {
        // Compares the raw code with no range check, so at most one of the three vehicle tests is
        // true, and none is true for codes outside 0 to 2.
        return vehicleType == 0;
    }

    /**
     * 判断是否为喂料车
     */
    public boolean isFeedingVehicle() {
        return vehicleType == 1;
    }

    /**
     * 判断是否为推料车
     */
    public boolean isTuiLiaoVehicle() {
        return vehicleType == 2;
    }

    /**
     * 获取车辆类型描述
     */
    public String getVehicleTypeDesc() {
        // The tests run in the order 0, 1, 2, and a code such as 3 or -1 falls through to the
        // unknown label.
        if (isMixingVehicle()) return "搅拌车";
        if (isFeedingVehicle()) return "饲喂车";
        if (isTuiLiaoVehicle()) return "推料车";
        return "未知";
    }

    @Override
    public String toString() {
        // Only the id, name, vehicle type and vehicle name are printed, so the Wi-Fi password,
        // key, IMEI and endpoint settings stay out of any text built from this.
        return "User{" +
                "userId='" + userId + '\'' +
                ", userName='" + userName + '\'' +
                ", vehicleType=" + vehicleType +
                ", vehicleName='" + vehicleName + '\'' +
                '}';
    }
}
