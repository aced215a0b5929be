package com.callelor.torrelia.entity;

import java.io.Serializable;

/**
 * HTTP 返回消息的基类
 * code : 返回码
 * msg ： 错误消息描述
 */

public class AMBaseDto<T> implements Serializable {
    public int code;
    public String msg;
    /**
     * The payload type T varies per endpoint. Gson leaves it null when the response has no data
     * field.
     */
    public T data;
}
