/*
 * A fixed expression that accepts everything, returning true for any argument without reading it.
 */
package com.renribex.bobjesb.security.expression.impl;

import com.renribex.bobjesb.security.expression.SecurityExpression;

public class DemoExpressionImpl implements SecurityExpression{
  public DemoExpressionImpl() {
  }

  public boolean machExpression(Object sourceObj){
    return true;
  }
}
