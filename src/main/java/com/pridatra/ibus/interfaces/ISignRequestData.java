package com.pridatra.ibus.interfaces;

/**
 * 标记接口，不含任何方法
 * */
public interface ISignRequestData {
}
