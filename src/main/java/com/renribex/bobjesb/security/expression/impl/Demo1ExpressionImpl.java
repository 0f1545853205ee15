/*
 * A fixed expression: machExpression returns false for every argument, including null, without
 * reading it.
 */
package com.renribex.bobjesb.security.expression.impl;

import com.renribex.bobjesb.security.expression.SecurityExpression;

public class Demo1ExpressionImpl implements SecurityExpression{
  public Demo1ExpressionImpl() {
  }

  public boolean machExpression(Object sourceObj){
    return false;
  }
}
