/*
 * Checked exception that only passes an optional detail message through to Exception; callers must
 * catch or declare it.
 */
package com.pridatra.ibus.view;

public class ContactItemException extends Exception
{

    /**
     * 构造函数
     */
    public ContactItemException()
    {
        super();
    }

    /**
     * 构造函数
     * 
     * @param detailMessage
     *            日志消息内容
     */
    public ContactItemException(final String detailMessage)
    {
        super(detailMessage);
    }
}
