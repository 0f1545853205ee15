/*
 * A check that reports whether a given object matches.
 */
package com.renribex.bobjesb.security.expression;

public interface SecurityExpression {
  public boolean machExpression(Object sourceObj);
}
