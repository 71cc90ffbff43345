/*
 * Manual driver that uses reflection to remove cached mapped statements and related entries for
 * one key from a MyBatis Configuration. It then runs a paged select through a session and prints
 * the rows. The session is closed in finally whatever the outcome of the query.
 */
package com.gallarel.mybatis;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;

public class MainTest {

	/**
	 * 由于configuration中的几个Map(mappedStatements, caches, resultMaps, parameterMaps, keyGenerators, sqlFragments)是私有的, 通过反射先清除Map中的相关数据
	 */
	public static void main(String[] args) {

		SqlSessionFactory sqlSessionFactory = MyBatisUtil.getSqlSessionFactory();

		Configuration configuration = sqlSessionFactory.getConfiguration();

		SqlSession sqlSession = sqlSessionFactory.openSession();

		String key = "JYJLQueryObj";

		clearMap(configuration, "mappedStatements", key);
		clearMap(configuration, "caches", key);
		clearMap(configuration, "resultMaps", key);
		clearMap(configuration, "parameterMaps", key);
		clearMap(configuration, "keyGenerators", key);
		clearMap(configuration, "sqlFragments", key);

        try {

            Map value = new HashMap();
            // RowBounds(0, 4) asks MyBatis for at most four rows, starting at the first row.
            List<Map> users2 = sqlSession.selectList("getList-JYJLQueryObj",value,new RowBounds(0,4));
            System.out.println("===========user is:"+users2);



        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            sqlSession.close();
        }
    }

	@SuppressWarnings("unchecked")
	private static void clearMap(Configuration configuration,String fieldName,String key){

		Class<?> classConfig = configuration.getClass();

		try{
			// getDeclaredField sees only fields declared on the runtime class itself. A
			// Configuration subclass therefore makes this throw NoSuchFieldException, which is
			// printed and skipped.
			Field field = classConfig.getDeclaredField(fieldName);
			field.setAccessible(true);
			Map mapConfig = (Map) field.get(configuration);

			String selectKey = "getList-"+key;
			String getCountKey = "get-list-"+key;

			// For key "JYJLQueryObj" this removes
			// "com.gallarel.mybatis.DataMapper.getList-JYJLQueryObj", the matching
			// "get-list-JYJLQueryObj" entry and both bare ids, because entries may be stored under
			// either form. Map.remove does nothing for keys that are absent.
			mapConfig.remove("com.gallarel.mybatis.DataMapper."+selectKey);
			mapConfig.remove("com.gallarel.mybatis.DataMapper."+getCountKey);
			mapConfig.remove(selectKey);
			mapConfig.remove(getCountKey);

			System.out.println(key+"===================== key is:"+mapConfig.keySet());
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
