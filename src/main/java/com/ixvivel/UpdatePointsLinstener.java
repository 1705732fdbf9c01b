package com.ixvivel;

/**
 * 积分变化的回调
 */
public interface UpdatePointsLinstener {
    void getUpdatePoints(String name, int points);

    void getUpdatePointsFailed(String msg);
}
