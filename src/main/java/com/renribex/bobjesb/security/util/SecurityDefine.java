/*
 * Holds the key string securityCheckFlag as a shared constant.
 */
package com.renribex.bobjesb.security.util;

public class SecurityDefine {
  public static final String SecurityCheckFlag = "securityCheckFlag";
  
  public SecurityDefine() {
  }
}
