/*
 * An empty interface: it declares no methods or constants.
 */
package com.teltator.sql;

public interface Ii {

}
