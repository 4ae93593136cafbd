package com.teltator.sql.type;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * 特殊类型参数的写入处理类
 */
public interface ITypeWriter<T> {

    /**
     * 将值绑定到PreparedStatement
     * 
     * @param conn 数据库连接
     * @param stmt PreparedStatement
     * @param index 参数在SQL语句中的顺序
     * @param t 参数的值
     * @return 处理结果
     * @throws Exception 写入失败
     */
    int write(Connection conn, PreparedStatement stmt, int index, T t) throws Exception;

    /**
     * 释放写入时创建的资源
     * 
     * @throws Exception 释放失败
     */
    void free() throws Exception;

    /**
     * 执行结束后是否需要调用free()释放
     * 
     * @return 需要释放?true:false
     */
    boolean isFree();
}
