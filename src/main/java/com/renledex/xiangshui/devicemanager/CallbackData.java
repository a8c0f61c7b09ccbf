/*
 * Result object handed to BaseCallback.onDataCallback. It carries an operation type, a success or
 * failure status, the device's error code, the sender tag given at registration and a typed
 * payload.
 */
package com.renledex.xiangshui.devicemanager;

/**
 * 设备操作结果。status 0 表示成功, 3 表示失败; errorCode 是设备应答码。
 */
public class CallbackData<T> {

    public static final int STATUS_OK = 0;
    public static final int STATUS_FAIL = 3;

    private int type;
    /**
     * Starts as failed, so a result counts as successful only once STATUS_OK is set on it.
     */
    private int status = STATUS_FAIL;
    private int notifyType;
    private int errorCode;
    private short deviceType;
    private String sender;
    private T result;

    public CallbackData() {
    }

    /**
     * 设备不支持该操作时的失败结果
     */
    public static CallbackData noSupportData(String sender, int type) {
        // Built with the raw type, so the payload stays null, errorCode stays 0 and isSuccess
        // returns false.
        CallbackData data = new CallbackData();
        data.setSender(sender);
        data.setType(type);
        data.setStatus(STATUS_FAIL);
        return data;
    }

    /**
     * Only the status decides success; errorCode is not checked here.
     */
    public boolean isSuccess() {
        return status == STATUS_OK;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(int notifyType) {
        this.notifyType = notifyType;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public short getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(short deviceType) {
        this.deviceType = deviceType;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "CallbackData{type=" + type + ", status=" + status + ", notifyType=" + notifyType
                + ", errorCode=" + errorCode + ", deviceType=" + deviceType + ", sender=" + sender
                + ", result=" + result + '}';
    }
}
