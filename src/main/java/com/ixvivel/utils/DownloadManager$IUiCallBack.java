package com.ixvivel.utils;

import java.io.File;

public abstract interface DownloadManager$IUiCallBack extends RefreshHandler$IRefreshListener
{
  public abstract void onApkExist(DownloadTask downloadTask, File file);
}
