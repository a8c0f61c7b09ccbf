/*
 * Adds sleep-aid control to the music manager: start from a scene config, pause, resume, stop
 * slowly or at once, and query state.
 */
package com.renledex.xiangshui.devicemanager.interfs;

import com.renledex.xiangshui.devicemanager.SleepSceneConfig;

/**
 * 助眠管理。8001 助眠开始, 8002 助眠结束
 */
public interface ISleepAidManager extends IMusicManager {

    void sleepAidControl(byte lightControl, byte musicControl);

    boolean sleepAidIsSmartStop();

    void sleepAidStart(SleepSceneConfig config);

    void sleepAidStop(boolean isSlowlyStop);

    void sleepAidPause();

    void sleepAidResume();

    /**
     * Returns nothing; sleepAidIsRunningSync gives the answer directly.
     */
    void sleepAidIsRunning();

    boolean sleepAidIsRunningSync();
}
