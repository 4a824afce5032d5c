/*
 * Holds the status code string for login results as one mutable static.
 */
package com.pridatra.ibus;

public class Config {
    /**
     * 登陆返回状态码
     */
    public static String ASYNC_RESULT_LOGIN = "10";
}
