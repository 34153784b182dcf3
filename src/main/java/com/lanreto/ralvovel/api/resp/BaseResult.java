/*
 * Generic answer wrapper that callers check with ifSuccess before calling getData. A result built
 * with the no-argument constructor has code 0 and so reads as a failure.
 */
package com.lanreto.ralvovel.api.resp;

/**
 * The envelope of every server answer: {code, msg, data}. Code 200 is success.
 */
public class BaseResult<T> {
    private int code;
    private String msg;
    private T data;

    public BaseResult() {
    }

    /**
     * A success with no message: msg stays null.
     */
    public BaseResult(T data) {
        this.code = 200;
        this.data = data;
    }

    public BaseResult(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public static <T> BaseResult<T> success(T data) {
        return new BaseResult<>(data);
    }

    public boolean ifSuccess() {
        return code == 200;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
