/*
 * Applies generated Hibernate mapping XML to the database schema and to the live Hibernate
 * configuration, and changes or drops tables with plain JDBC. synchronize2db builds a standalone
 * Configuration from matrix_ds.properties (through getProperties and load) and runs SchemaUpdate
 * on it. synchronize2hb and synchronize2hbFromFile add mappings to the Configuration of the
 * Spring-managed session factory bean, then call instantiate on a new FormHibernateDASService.
 * updateColType and dropTable each read the same properties file themselves, open their own
 * DriverManager connection and close it in finally, so no connection is shared between calls.
 */
package com.gallarel.dasservice.db;

import com.gallarel.dasservice.FormHibernateDASService;
import com.gallarel.dataservice.hibernate.MatrixDTDEntityResolver;
import com.gallarel.engine.proxy.SpringAdapter;
import com.gallarel.form.admin.entity.model.EntityProperty;
import com.gallarel.form.api.MFormContext;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.hibernate.cfg.Configuration;
import org.hibernate.tool.hbm2ddl.SchemaUpdate;
import org.springframework.orm.hibernate3.LocalSessionFactoryBean;
import org.xml.sax.EntityResolver;

public class Synchronize2DBHelper {
    /**
     * Set on each Configuration that synchronize2db builds, so DTD references in the mapping XML
     * go through this resolver while parsing.
     */
    private static final EntityResolver DEFAULT_DTD_RESOLVER = new MatrixDTDEntityResolver();

    /**
     * Uses a fresh Configuration, so the Spring session factory's configuration is untouched;
     * returns true only when SchemaUpdate recorded no exceptions. If the properties file failed to
     * load, the configuration gets empty properties.
     */
    public static boolean synchronize2db(byte[] contents) {
        Configuration conf = new Configuration();
        conf.setProperties(getProperties());
        conf.setEntityResolver(DEFAULT_DTD_RESOLVER);

        ByteArrayInputStream in = new ByteArrayInputStream(contents);
        conf.addInputStream(in);
        // Mappings must be fully built before SchemaUpdate compares them with the tables in the
        // database.
        conf.buildMappings();

        SchemaUpdate schemaUpdate = new SchemaUpdate(conf);
        // The first flag prints the generated DDL to standard output and the second runs it
        // against the database; SchemaUpdate only adds missing tables and columns and does not
        // change the type of an existing column.
        schemaUpdate.execute(true, true);
        // SchemaUpdate collects its errors in this list instead of throwing them, so success means
        // the list is empty.
        boolean b = schemaUpdate.getExceptions().isEmpty();
        conf = null;
        return b;
    }

    /**
     * Alters the type of each column-flagged property of tableName, choosing the SQL by getType,
     * getLength and the configured db type; only MySql and Oracle produce statements. A failing
     * statement is printed and the loop moves on to the next property.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void updateColType(String tableName, List properties) {
        Statement statement = null;
        Connection conn = null;
        try {
            Properties pps = new Properties();
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            // Loaded only through the context class loader; if the resource is absent, loading
            // fails and the outer catch prints the error before any connection is opened.
            InputStream in = classLoader.getResourceAsStream("matrix_ds.properties");
            pps.load(in);
            Enumeration keys = pps.propertyNames();
            String strKey = null;
            String strValue = null;
            // Every entry is echoed to standard output before the connection is made.
            while (keys.hasMoreElements()) {
                strKey = (String) keys.nextElement();
                strValue = pps.getProperty(strKey);
                // password values are masked in the output
                System.out.println(strKey + "=" + (strKey.toLowerCase().contains("password") ? "******" : strValue));
            }
            in.close();
            // Loading the driver class lets older JDBC drivers register themselves with
            // DriverManager before getConnection.
            Class.forName(pps.getProperty("hibernate.connection.driver_class")).newInstance();
            String url = pps.getProperty("hibernate.connection.url");
            String user = pps.getProperty("hibernate.connection.username");
            String password = pps.getProperty("hibernate.connection.password");
            conn = DriverManager.getConnection(url, user, password);
            // Any exception that escapes the loop, such as one from reading the db type, ends the
            // method without output; the outer finally still closes the statement and connection.
            try {
                String dbType = MFormContext.getFormProperties().getDbType();
                EntityProperty property = null;
                String sql = null;
                Iterator iter = properties.iterator();
                while (iter.hasNext()) {
                    property = (EntityProperty) iter.next();

                    if (property.getIsCol()) {

                        // Reset for each property so the previous statement is not run again when
                        // no branch below matches.
                        sql = null;
                        try {
                            if (property != null && property.getType() != null) {

                                // Type 1 over 2000: MySql always becomes longtext, but Oracle
                                // changes only above 4000, so a length of 3000 on Oracle yields no
                                // statement while 5000 yields clob.
                                if (property.getType() == 1 && property.getLength() != null && property.getLength() > 2000) {

                                    if ("MySql".equalsIgnoreCase(dbType)) {
                                        sql = " ALTER TABLE " + tableName + " MODIFY  " + property.getColName() + " longtext ;  ";
                                    } else if ("Oracle".equalsIgnoreCase(dbType)) {
                                        // oracle的varchar2如果大于4000
                                        // 变为clob
                                        if (property.getLength() > 4000) {
                                            sql = " ALTER TABLE " + tableName + " MODIFY  " + property.getColName() + " clob ";
                                        }
                                    }

                                } else if (property.getType() == 8) { // byte[]类型
                                    // Type 8 maps to BLOB on both databases; only the MySql text
                                    // carries a trailing semicolon.
                                    if ("MySql".equalsIgnoreCase(dbType)) {
                                        sql = " ALTER TABLE " + tableName + " MODIFY  " + property.getColName() + " BLOB ;  ";
                                    } else if ("Oracle".equalsIgnoreCase(dbType)) {
                                        sql = " ALTER TABLE " + tableName + " MODIFY  " + property.getColName() + " BLOB ";
                                    }

                                } else if (property.getType() == 1 && property.getLength() != null && property.getLength() <= 2000) {

                                    // Type 1 up to 2000 keeps the exact length, e.g. 255 gives
                                    // varchar(255) on MySql and VARCHAR2(255) on Oracle; a type 1
                                    // property with a null length matches neither text branch and
                                    // is left unchanged.
                                    if ("MySql".equalsIgnoreCase(dbType)) {
                                        sql = " ALTER TABLE " + tableName + " MODIFY  " + property.getColName() + " varchar(" + property.getLength() + ") ";
                                    } else if ("Oracle".equalsIgnoreCase(dbType)) {
                                        sql = " ALTER TABLE " + tableName + " MODIFY  " + property.getColName() + " VARCHAR2(" + property.getLength() + ") ";
                                    }

                                } else if (property.getType() == 9) { // float
                                    if ("MySql".equalsIgnoreCase(dbType)) {
                                        // Length is the total digits and precision the scale, e.g.
                                        // length 10 and precision 2 give decimal(10,2) or
                                        // number(10,2); a null value is concatenated as the text
                                        // null.
                                        sql = " ALTER TABLE " + tableName + " MODIFY  " + property.getColName() + " decimal(" + property.getLength() + "," + property.getPrecision() + ") ";
                                    } else if ("Oracle".equalsIgnoreCase(dbType)) {
                                        sql = " ALTER TABLE " + tableName + " MODIFY  " + property.getColName() + " number(" + property.getLength() + "," + property.getPrecision() + ") ";
                                    }

                                } else if (property.getType() == 3) { // Long
                                    // 类型
                                    if ("MySql".equalsIgnoreCase(dbType)) {
                                        // Type 3 uses the length as bigint's display width on
                                        // MySql and as number's digit count on Oracle.
                                        sql = " ALTER TABLE " + tableName + " MODIFY  " + property.getColName() + " bigint(" + property.getLength() + ") ";
                                    } else if ("Oracle".equalsIgnoreCase(dbType)) {
                                        sql = " ALTER TABLE " + tableName + " MODIFY  " + property.getColName() + " number(" + property.getLength() + ") ";
                                    }
                                }
                            }
                            // The previous statement is closed before a new one is created, so at
                            // most one is open; the last one is closed in finally.
                            if (sql != null) {
                                if (statement != null) {
                                    statement.close();
                                }
                                statement = conn.createStatement();
                                statement.execute(sql);
                            }
                        } catch (Exception e) {
                            // Failure of one property's ALTER does not stop the rest of the loop.
                            e.printStackTrace();
                        }

                    }
                }

            } catch (Exception e) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each close has its own try so a failure closing the statement does not keep the
            // connection open.
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (Exception e) {}
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {}
        }

    }

    // 删除表
    public void dropTable(String tableName) {

        // Drops tableName only when a count(*) on it succeeds and returns zero; connection
        // settings come from matrix_ds.properties, read the same way as in updateColType.
        Statement statement = null;
        ResultSet resultSet = null;
        Connection conn = null;
        try {
            Properties pps = new Properties();
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            InputStream in = classLoader.getResourceAsStream("matrix_ds.properties");
            pps.load(in);
            Enumeration keys = pps.propertyNames();
            String strKey = null;
            String strValue = null;
            while (keys.hasMoreElements()) {
                strKey = (String) keys.nextElement();
                strValue = pps.getProperty(strKey);
                // password values are masked in the output
                System.out.println(strKey + "=" + (strKey.toLowerCase().contains("password") ? "******" : strValue));
            }
            in.close();
            Class.forName(pps.getProperty("hibernate.connection.driver_class")).newInstance();
            String url = pps.getProperty("hibernate.connection.url");
            String user = pps.getProperty("hibernate.connection.username");
            String password = pps.getProperty("hibernate.connection.password");
            conn = DriverManager.getConnection(url, user, password);
            String sql = null;
            // 表中还有数据时不删除
            boolean hasRow = false;
            try {
                sql = "select count(*) from " + tableName;
                statement = conn.createStatement();
                resultSet = statement.executeQuery(sql);
                // count(*) returns a single row, and any value above zero keeps the table.
                while (resultSet.next()) {
                    int count = resultSet.getInt(1);
                    if (count > 0) {
                        hasRow = true;
                    }
                }
            } catch (Exception e) {
                // the table is not dropped while its rows cannot be counted
                return;
            }
            // Returning here still runs the finally block, which closes the statement, result set
            // and connection.
            if (hasRow) {
                return;
            }
            // 删除表
            try {
                // A failure of the drop itself is ignored and the method ends normally.
                sql = "drop table " + tableName;
                // Closing the counting statement also closes its result set under JDBC, before the
                // statement variable is replaced.
                statement.close();
                statement = conn.createStatement();
                statement.execute(sql);
            } catch (Exception e) {
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (Exception e) {}
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
            } catch (Exception e) {}
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {}
        }
    }

    /**
     * The & prefix makes Spring return the LocalSessionFactoryBean itself rather than the
     * SessionFactory it produces, so the mapping is added to that bean's Configuration. Mappings
     * added here accumulate on that Configuration across calls.
     */
    public static void synchronize2hb(byte[] contents) {

        LocalSessionFactoryBean sessionFactoryBean = (LocalSessionFactoryBean) SpringAdapter.getBean("&sessionFactory");

        Configuration conf = sessionFactoryBean.getConfiguration();

        ByteArrayInputStream in = new ByteArrayInputStream(contents);
        conf.addInputStream(in);
        new FormHibernateDASService().instantiate();

    }

    /**
     * Same as synchronize2hb, but the mapping is read from the caller's stream instead of a byte
     * array; the stream is not closed in this method.
     */
    public static void synchronize2hbFromFile(InputStream in) {
        LocalSessionFactoryBean sessionFactoryBean = (LocalSessionFactoryBean) SpringAdapter.getBean("&sessionFactory");

        Configuration conf = sessionFactoryBean.getConfiguration();

        conf.addInputStream(in);
        new FormHibernateDASService().instantiate();
    }

    /**
     * Errors, including a missing file, are printed rather than thrown, so the caller gets an
     * empty or partly filled Properties.
     */
    private static Properties getProperties() {

        InputStream input = load();
        Properties pros = new Properties();

        try {
            pros.load(input);
            input.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return pros;
    }

    /**
     * Tries the thread context class loader first and falls back to this class's loader; returns
     * null when neither finds the file.
     */
    private static InputStream load() {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        InputStream is = null;
        String proFileName = "matrix_ds.properties";
        try {
            // Prints the location as seen by this class's loader, which may differ from the
            // context loader used first.
            System.out.println("matrix_ds->" + Synchronize2DBHelper.class.getClassLoader().getResource(proFileName));
            is = classLoader.getResourceAsStream(proFileName);
            if (is == null) {
                is = Synchronize2DBHelper.class.getClassLoader().getResourceAsStream(proFileName);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return is;
    }
}
