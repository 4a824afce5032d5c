package com.pridatra.ibus.view;

/**
 * 联系人
 */
public interface ContactItemInterface
{
    /**
     * 获取索引值
     * 
     * @return String
     */
    public abstract String getItemForIndex();

    /**
     * 获取显示信息
     * 
     * @return String
     */
    public abstract String getDisplayInfo();

    /**
     * 获取列表项id
     * 
     * @return String
     */
    public abstract String getItemId();
}
