/*
 * Checks that CallbackData.isSuccess is true only for status 0: a new object, status 15 and
 * noSupportData("tag", 9001) all count as failures.
 */
package com.renledex.xiangshui.devicemanager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * 设备回调只有 status 0 算成功，新建的和不支持的操作为失败
 */
public class CallbackDataTest {

    @Test
    public void successOnlyWithStatusZero() {
        CallbackData data = new CallbackData();
        assertFalse(data.isSuccess());
        data.setStatus(0);
        assertTrue(data.isSuccess());
        data.setStatus(15);
        assertFalse(data.isSuccess());
        assertFalse(CallbackData.noSupportData("tag", 9001).isSuccess());
    }
}
