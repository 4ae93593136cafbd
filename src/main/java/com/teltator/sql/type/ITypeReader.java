package com.teltator.sql.type;

import com.teltator.sql.exception.DBException;

import java.sql.ResultSet;

/**
 * 特殊类型字段的读取处理类
 */
public interface ITypeReader<T> {

    /**
     * 从ResultSet读取字段的值
     * 
     * @param rs ResultSet
     * @param field 字段名称
     * @return 字段的值
     * @throws DBException 读取失败
     */
    T read(ResultSet rs, String field) throws DBException;
}
