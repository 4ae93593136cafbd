/*
 * Builds the message text for a parameter that failed to bind, which DefaultDatabaseAccess uses as
 * its DBException message.
 */
package com.teltator.sql;

/**
 * SQL参数相关的工具类
 */
public class ParameterCreatorUtil {

    /**
     * ParameterCreatorUtil的默认构造函数
     */
    private ParameterCreatorUtil() {

    }

    /**
     * 生成参数绑定失败时说明该参数的文字
     * 
     * @param parameter 绑定失败的参数
     * @return 说明文字
     */
    public static String toString(FieldParameter parameter) {
        return new StringBuffer("绑定参数失败: ").append(parameter).toString();
    }
}
