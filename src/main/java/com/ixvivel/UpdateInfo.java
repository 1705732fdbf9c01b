package com.ixvivel;

/**
 * 服务器返回的更新信息
 */
final class UpdateInfo {
    String softUrl;
}
