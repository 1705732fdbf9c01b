package com.ixvivel;

/**
 * 更新检查结果：0 有更新，1 有绑定，其它无
 */
public interface IUpdateListener {
    void onUpdateReturned(int updateStatusCode);
}
