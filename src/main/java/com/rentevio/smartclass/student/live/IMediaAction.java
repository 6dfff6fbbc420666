package com.rentevio.smartclass.student.live;

/**
 * 播放屏幕广播，相关活动操作。
 *
 */
interface IMediaAction {
    /**
     * 离开当前界面
     */
    void leaveMediaPlayer();

    /**
     * 进入当前界面
     */
    void enterMediaPlayer();
}
