/*
 * Prints the entity name that DASHelper parses from a sample HQL update statement.
 */
package com.gallarel.dasservice;

public class Test
{
  public static void main(String args[])
  {
    String value = "update cmp.org.certificate.testcertifconfirm.certifdata.Certificate set parentId = null where id = ? ";
    
    value = DASHelper.getEntityName(value);
    
    System.out.println("-------------- value is:"+value);
  }
}
