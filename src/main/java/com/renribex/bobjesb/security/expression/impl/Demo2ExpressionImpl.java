/*
 * A fixed expression: machExpression returns true for every argument, including null, without
 * reading it.
 */
package com.renribex.bobjesb.security.expression.impl;

import com.renribex.bobjesb.security.expression.SecurityExpression;

public class Demo2ExpressionImpl implements SecurityExpression{
  public Demo2ExpressionImpl() {
  }

  public boolean machExpression(Object sourceObj){
    return true;
  }
}
