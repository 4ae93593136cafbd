/*
 * Exercises MySQLDatabaseAccess and DefaultDatabaseAccess against the live database configured as
 * default. Each test starts from freshly created t_parent and t_child tables, writes through the
 * execute and batch methods, and reads back through bean, wrapper and handler queries. The
 * accessors are split by result class because T fixes what each query returns. Several tests check
 * that one failing statement rolls back its whole batch, and that reader registrations and saved
 * keys do not outlive one call.
 */
package com.teltator.sql.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.teltator.sql.FieldParameter;
import com.teltator.sql.MySQLParameter;
import com.teltator.sql.ResultSetHandler;
import com.teltator.sql.SqlAndFieldParameter;
import com.teltator.sql.SqlParameter;
import com.teltator.sql.exception.DBException;
import com.teltator.sql.type.oracle.DefaultBlobReader;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/**
 * Runs every job against the local MariaDB (database test of the default settings).
 */
public class DatabaseAccessTest {

    /** A child row read by its setters. */
    public static class Child {
        private long id;
        /**
         * Declared as a Long so that a NULL parentId, which calls no setter, stays null rather
         * than 0.
         */
        private Long parentId;
        private String name;
        private byte[] data;

        public void setId(long id) { this.id = id; }
        public void setParentId(Long parentId) { this.parentId = parentId; }
        public void setName(String name) { this.name = name; }
        public void setData(byte[] data) { this.data = data; }
    }

    /**
     * The untyped accessor is used only for statements; children and longs each serve one result
     * class.
     */
    private final MySQLDatabaseAccess<Object> db = new MySQLDatabaseAccess<Object>();
    private final MySQLDatabaseAccess<Child> children = new MySQLDatabaseAccess<Child>();
    private final MySQLDatabaseAccess<Long> longs = new MySQLDatabaseAccess<Long>();

    /**
     * Runs before every test, so counts begin at zero and auto_increment ids begin at 1.
     */
    @Before
    public void createTables() throws DBException {
        db.executeBatch(Arrays.asList("drop table if exists t_child", "drop table if exists t_parent",
            "create table t_parent (id bigint auto_increment primary key, name varchar(20) not null)",
            "create table t_child (id bigint auto_increment primary key, parentId bigint, name varchar(20) not null,"
                + " data blob, note json)"));
    }

    private static List<FieldParameter> params(Object... values) {
        List<FieldParameter> list = new ArrayList<FieldParameter>();
        for (Object value : values) {
            // Indexes follow argument order, and a Long becomes BIGINT while anything else becomes
            // VARCHAR. For example, params(7L, "a") gives (1, 7, BIGINT) and (2, "a", VARCHAR),
            // and a null argument is declared VARCHAR.
            list.add(new FieldParameter(list.size() + 1, value, value instanceof Long ? Types.BIGINT : Types.VARCHAR));
        }
        return list;
    }

    private void insertChildren(String... names) throws DBException {
        for (String name : names) {
            db.execute("insert into t_child (name) values (?)", params(name));
        }
    }

    private long count(String table) throws DBException {
        // The table text is appended as is, so callers can pass a where clause too, as in "t_child
        // where parentId is null".
        return longs.queryFirst(Long.class, "select count(*) from " + table);
    }

    @Test
    public void executeWithParametersAndQueryFirstIntoBean() throws DBException {
        List<FieldParameter> paraList = params(7L, "a");
        // Binds NULL through setNull with VARCHAR, since the value is null.
        paraList.add(new FieldParameter(3, null, Types.VARCHAR));
        db.execute("insert into t_child (parentId, name, note) values (?, ?, ?)", paraList);
        Child child = children.queryPrepareFirst(Child.class, "select * from t_child where name = ?", params("a"));
        assertEquals(Long.valueOf(7), child.parentId);
        assertEquals("a", child.name);
        // No row has id 0, so queryFirst returns null instead of a bean.
        assertNull(children.queryFirst(Child.class, "select * from t_child where id = 0"));
    }

    @Test
    public void executeBatchAndPrepareBatch() throws DBException {
        db.executeBatch(Arrays.asList("insert into t_parent (name) values ('p1')",
            "insert into t_parent (name) values ('p2')"));
        // One statement with three parameter lists, executed as a single JDBC batch and commit.
        db.executePrepareBatch("insert into t_child (name) values (?)",
            Arrays.asList(params("c1"), params("c2"), params("c3")));
        assertEquals(2, count("t_parent"));
        assertEquals(3, count("t_child"));
    }

    @Test
    public void bothMultiBatchForms() throws Exception {
        db.executePrepareMultiBath(Arrays.asList(
            new SqlParameter("insert into t_parent (name) values (?)", params("p")),
            new SqlParameter("insert into t_child (name) values (?)", params("c"))));
        // Goes through the same path as executePrepareMultiBath after the list is copied, and
        // returns true on success.
        assertTrue(db.executePrepareMultiBatch(Arrays.asList(
            new SqlAndFieldParameter("insert into t_child (name) values (?)", params("d")))));
        assertEquals(1, count("t_parent"));
        assertEquals(2, count("t_child"));
    }

    @Test
    public void dependentBatchBindsTheParentsGeneratedKey() throws DBException {
        // The flag true marks "Parent" as the name of a saved key rather than a value.
        List<FieldParameter> bound = Arrays.asList(new FieldParameter(1, "Parent", Types.BIGINT, true),
            new FieldParameter(2, "c1", Types.VARCHAR));
        db.executePrepareMultiBathDependent(Arrays.asList(
            new MySQLParameter("insert into t_parent (name) values (?)", params("p"), "parent"),
            new MySQLParameter("insert into t_child (parentId, name) values (?, ?)", bound)));
        long parentId = longs.queryFirst(Long.class, "select id from t_parent");
        Child child = children.queryFirst(Child.class, "select * from t_child");
        assertEquals(Long.valueOf(parentId), child.parentId);

        // a key saved by an earlier call is not bound by the next one
        db.executePrepareMultiBathDependent(Arrays.asList(
            new MySQLParameter("insert into t_child (parentId, name) values (?, ?)", bound)));
        // The earlier key is missing in the new call, so the child's parentId is NULL.
        assertEquals(1, count("t_child where parentId is null"));
    }

    @Test
    public void listAndPageQueriesIntoBeanAndWrapper() throws DBException {
        insertChildren("a", "b", "c", "d", "e");
        assertEquals(5, children.queryList(Child.class, "select * from t_child").size());
        // Excluding a leaves b, c, d and e; page 2 of size 2 has offset 2 and so returns d and e.
        List<Child> page = children.queryPreparePage(Child.class, "select * from t_child where name <> ? order by id",
            params("a"), 2, 2);
        assertEquals(Arrays.asList("d", "e"), Arrays.asList(page.get(0).name, page.get(1).name));
        // Ids 1 to 5 in order; page 2 of size 2 skips 2 rows and returns 3 and 4.
        assertEquals(Arrays.asList(3L, 4L), longs.queryPage(Long.class, "select id from t_child order by id", 2, 2));
        // the Oracle dialect's offset/fetch clause, which MariaDB reads too
        assertEquals(Arrays.asList(5L),
            new DefaultDatabaseAccess<Long>().queryPage(Long.class, "select id from t_child order by id", 3, 2));
        // Names below c are a and b, which hold ids 1 and 2.
        assertEquals(Arrays.asList(1L, 2L),
            longs.queryPrepareList(Long.class, "select id from t_child where name < ? order by id", params("c")));
        // a NULL first column gives the wrapper's default value
        assertEquals(Long.valueOf(0), longs.queryPrepareFirst(Long.class, "select max(parentId) from t_child",
            Collections.<FieldParameter> emptyList()));
    }

    @Test
    public void handleListCallsTheHandlerForEachRow() throws DBException {
        insertChildren("a", "b", "c");
        final List<String> names = new ArrayList<String>();
        // The same handler collects over both calls, so the second call's b and c follow the first
        // call's a, b and c.
        ResultSetHandler handler = new ResultSetHandler() {
            public void handle(ResultSet resultSet) throws Exception {
                names.add(resultSet.getString("name"));
            }
        };
        db.handleList("select name from t_child order by id", handler);
        db.handleList("select name from t_child where name > ? order by id", params("a"), handler);
        assertEquals(Arrays.asList("a", "b", "c", "b", "c"), names);
    }

    @Test
    public void registeredReaderReadsBlobOnceThenIsForgotten() throws Exception {
        byte[] data = new byte[60000];
        // A fixed seed gives the same 60000 bytes on every run, bound as BLOB through setObject
        // because no writer is registered.
        new Random(1).nextBytes(data);
        List<FieldParameter> paraList = params("a");
        paraList.add(new FieldParameter(2, data, Types.BLOB));
        db.execute("insert into t_child (name, data) values (?, ?)", paraList);
        final int[] reads = new int[1];
        // The lower-case name matches the driver's BLOB type name because registration upper-cases
        // it.
        children.registerTypeReadHandle("blob", new DefaultBlobReader() {
            public byte[] read(ResultSet rs, String field) throws DBException {
                reads[0]++;
                return super.read(rs, field);
            }
        });
        assertArrayEquals(data, children.queryFirst(Child.class, "select * from t_child").data);
        // release cleared the registration after the first query, so this read goes through the
        // dialect mapping and the counter stays at 1.
        assertArrayEquals(data, children.queryFirst(Child.class, "select * from t_child").data);
        assertEquals(1, reads[0]);
    }

    @Test
    public void failingStatementRollsBackTheWholeBatch() throws DBException {
        // The second insert binds NULL into the not-null name column, so it fails after the first
        // insert has run.
        List<SqlParameter> batch = Arrays.asList(new SqlParameter("insert into t_parent (name) values (?)", params("p")),
            new SqlParameter("insert into t_parent (name) values (?)", params((Object) null)));
        try {
            db.executePrepareMultiBath(batch);
            fail();
        } catch (DBException e) {
            // The message lists the batch's SQL through SqlParameter.toString.
            assertTrue(e.getMessage().contains("insert into t_parent"));
        }
        try {
            db.executePrepareMultiBathDependent(Arrays.asList(
                new MySQLParameter("insert into t_parent (name) values (?)", params("p"), "parent"),
                new MySQLParameter("insert into t_missing (name) values (?)", params("c"))));
            fail();
        } catch (DBException expected) {
        }
        try {
            // binding fails: the text is no number
            db.executePrepareMultiBathDependent(Arrays.asList(
                new MySQLParameter("insert into t_parent (name) values (?)", params("p"), "parent"),
                new MySQLParameter("insert into t_child (parentId) values (?)",
                    Arrays.asList(new FieldParameter(1, "x", Types.BIGINT)))));
            fail();
        } catch (DBException expected) {
        }
        // Zero parents shows that each failed batch rolled back its parent insert.
        assertEquals(0, count("t_parent"));
    }

    @Test
    public void unmappedTypeAndUnknownDatabaseThrow() throws DBException {
        db.execute("insert into t_child (name, note) values ('a', '[1]')");
        // MariaDB reports JSON as LONGVARCHAR, which only the MySQL dialect maps
        assertEquals("[1]", new MySQLDatabaseAccess<String>().queryFirst(String.class, "select note from t_child"));
        try {
            // The base Dialect has no entry for that type code, so getReflectType throws and the
            // query fails.
            new DefaultDatabaseAccess<String>().queryFirst(String.class, "select note from t_child");
            fail();
        } catch (DBException expected) {
        }
        // Assumes the settings define no "missing.url", so getConnection fails and its message
        // names the database.
        db.setDatabase("missing");
        try {
            db.execute("select 1");
            fail();
        } catch (DBException e) {
            assertTrue(e.getMessage().contains("missing"));
        }
    }
}
