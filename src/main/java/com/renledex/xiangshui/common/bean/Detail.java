/*
 * Data for one monitoring session, held as int arrays that are filled through setters. toJson
 * turns a Detail into Gson JSON without its saveInfo field.
 */
package com.renledex.xiangshui.common.bean;

import com.google.gson.Gson;

/**
 * 一次监测记录的详细数据(每分钟一个值)
 */
public class Detail {

    private int memberId;
    private int startTime;
    private String saveInfo;
    /**
     * Arrays are null until set, and nothing here checks that they share a length.
     */
    private int[] breathRate;
    private int[] heartRate;
    private int[] status;
    private int[] statusValue;
    private int[] eTemp;
    private int[] eHumidity;
    private int[] eNoise;
    private int[] eLight;
    private int[] sleepState;

    /**
     * The no-argument constructor lets Gson create instances when reading JSON.
     */
    public Detail() {
    }

    public int getMemberId() {
        return memberId;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public String getSaveInfo() {
        return saveInfo;
    }

    public void setSaveInfo(String saveInfo) {
        this.saveInfo = saveInfo;
    }

    public int[] getBreathRate() {
        return breathRate;
    }

    public void setBreathRate(int[] breathRate) {
        this.breathRate = breathRate;
    }

    public int[] getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int[] heartRate) {
        this.heartRate = heartRate;
    }

    public int[] getStatus() {
        return status;
    }

    public void setStatus(int[] status) {
        this.status = status;
    }

    public int[] getStatusValue() {
        return statusValue;
    }

    public void setStatusValue(int[] statusValue) {
        this.statusValue = statusValue;
    }

    public int[] geteTemp() {
        return eTemp;
    }

    public void seteTemp(int[] eTemp) {
        this.eTemp = eTemp;
    }

    public int[] geteHumidity() {
        return eHumidity;
    }

    public void seteHumidity(int[] eHumidity) {
        this.eHumidity = eHumidity;
    }

    public int[] geteNoise() {
        return eNoise;
    }

    public void seteNoise(int[] eNoise) {
        this.eNoise = eNoise;
    }

    public int[] geteLight() {
        return eLight;
    }

    public void seteLight(int[] eLight) {
        this.eLight = eLight;
    }

    public int[] getSleepState() {
        return sleepState;
    }

    public void setSleepState(int[] sleepState) {
        this.sleepState = sleepState;
    }

    /**
     * 保存到数据库的json (不含saveInfo本身)
     */
    public String toJson(Detail detail) {
        // toJson works on its argument, not on this. saveInfo is nulled because Gson skips null
        // fields by default, and is then restored. For saveInfo "x" and heartRate [60,62], the
        // JSON has heartRate but no saveInfo key, and detail.saveInfo is "x" again afterwards.
        String saveInfo = detail.saveInfo;
        detail.saveInfo = null;
        // Gson reads fields directly, so JSON keys follow field names such as eTemp rather than
        // the geteTemp accessors. Primitive fields are always written, so an unset memberId
        // appears as 0.
        String json = new Gson().toJson(detail);
        detail.saveInfo = saveInfo;
        return json;
    }
}
