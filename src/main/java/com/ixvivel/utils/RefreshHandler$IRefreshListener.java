package com.ixvivel.utils;

public abstract interface RefreshHandler$IRefreshListener
{
  public abstract void onRefresh();
}
