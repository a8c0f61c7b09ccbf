/*
 * Holds the status code and message of a server reply; the class offers getters only, and toString
 * prints both for logging.
 */
package com.renledex.xiangshui.common.bean;

/**
 * 通用返回 {"status":0,"msg":"..."}, status 非0为错误
 */
public class ResultCommon extends BaseBean {

    private int status;
    private String msg;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return "ResultCommon{status=" + status + ", msg='" + msg + "'}";
    }
}
