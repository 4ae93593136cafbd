package com.teltator.sql;

import java.sql.ResultSet;

/**
 * SQL执行结果ResultSet的处理Handler
 * <p>
 * 对每条ResultSet数据记录进行处理
 * </p>
 */
public interface ResultSetHandler {

    /**
     * 对每条ResultSet数据记录进行处理
     * 
     * @param resultSet ResultSet
     * @throws Exception
     */
    void handle(ResultSet resultSet) throws Exception;

}
