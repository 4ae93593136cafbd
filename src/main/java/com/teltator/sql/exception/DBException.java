/*
 * Checked exception for every database failure; the two-argument form keeps the underlying
 * SQLException or reflection error as its cause.
 */
package com.teltator.sql.exception;

/**
 * 数据库操作异常
 */
public class DBException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * 构造函数
     * 
     * @param message 异常信息
     */
    public DBException(String message) {
        super(message);
    }

    /**
     * 构造函数
     * 
     * @param message 异常信息
     * @param cause 原始异常
     */
    public DBException(String message, Throwable cause) {
        super(message, cause);
    }
}
