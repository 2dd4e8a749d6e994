package com.galdanix.runtime.netplay.gamecenter.callbacks.list;

public interface IReload {
    void reload();
}
