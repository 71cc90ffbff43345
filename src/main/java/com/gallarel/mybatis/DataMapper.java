/*
 * Empty marker interface whose qualified name serves as the namespace of the generated mapper XML.
 */
package com.gallarel.mybatis;

public interface DataMapper {

}
