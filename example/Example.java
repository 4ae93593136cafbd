/*
 * Each call on an accessor opens and closes its own connection, so the accessors share only the
 * default settings. One MySQLDatabaseAccess is made per result type because T fixes what queryPage
 * and queryFirst return. The untyped one is used only for statements.
 */
import com.teltator.sql.FieldParameter;
import com.teltator.sql.MySQLParameter;
import com.teltator.sql.impl.MySQLDatabaseAccess;

import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;

/**
 * A caller of the library: creates two tables on the default database, inserts an order and its
 * lines in one dependent batch, then reads a page of lines into a bean and the line count.
 */
public class Example {

    /** An order line, filled through its setters. */
    public static class OrderLine {
        private long id;
        private long orderId;
        private String item;

        /**
         * Rows reach the bean only through setters: the labels id, orderId and item from select *
         * pick setId, setOrderId and setItem.
         */
        public void setId(long id) { this.id = id; }
        public void setOrderId(long orderId) { this.orderId = orderId; }
        public void setItem(String item) { this.item = item; }

        public String toString() { return "line " + id + " of order " + orderId + ": " + item; }
    }

    public static void main(String[] args) throws Exception {
        MySQLDatabaseAccess<Object> db = new MySQLDatabaseAccess<Object>();
        // Drops and recreates both tables so every run starts empty, with auto_increment ids
        // beginning at 1.
        db.executeBatch(Arrays.asList("drop table if exists example_line", "drop table if exists example_order",
            "create table example_order (id bigint auto_increment primary key, customer varchar(40))",
            "create table example_line (id bigint auto_increment primary key, orderId bigint, item varchar(40))"));

        // the order's generated key is saved as "orderId" and bound into each line
        MySQLParameter order = new MySQLParameter("insert into example_order (customer) values (?)",
            Collections.singletonList(new FieldParameter(1, "Alice", Types.VARCHAR)), "orderId");
        MySQLParameter[] lines = new MySQLParameter[3];
        String[] items = { "pen", "ink", "paper" };
        for (int i = 0; i < items.length; i++) {
            // Each line's first parameter carries the flag true and the value "orderId", the name
            // under which the order statement saves its key.
            lines[i] = new MySQLParameter("insert into example_line (orderId, item) values (?, ?)", Arrays.asList(
                new FieldParameter(1, "orderId", Types.BIGINT, true), new FieldParameter(2, items[i], Types.VARCHAR)));
        }
        // The order must come first in the list, because the lines bind the key its insert
        // generates.
        db.executePrepareMultiBathDependent(Arrays.asList(order, lines[0], lines[1], lines[2]));

        // Page 1 of size 2 over the lines in id order gives the pen and ink rows, and paper falls
        // on page 2.
        for (OrderLine line : new MySQLDatabaseAccess<OrderLine>().queryPage(OrderLine.class,
            "select * from example_line order by id", 1, 2)) {
            System.out.println(line);
        }
        // count(*) comes back as a Long read from the first column and prints 3.
        System.out.println("lines: " + new MySQLDatabaseAccess<Long>().queryFirst(Long.class,
            "select count(*) from example_line"));
    }
}
