package com.galdanix.core;

import java.io.Serializable;

/**
 * 配置接口
 */
public interface IConfig extends Serializable {
    //获取配置名称
    public String getName();
    //获取配置显示名称
    public String getDisplay();

}
