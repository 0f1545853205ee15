/*
 * Describes one named security expression by a name, an implementation class name and a
 * description, and makes an instance of that class by reflection when constructed. initExpressImpl
 * loads the class named by impl, creates it through its no-argument constructor and casts it to
 * SecurityExpression. Loading and creation errors are only logged. getExpressImpl then returns
 * whatever instance the field already held.
 */
package com.renribex.bobjesb.security.expression;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExpressionDefine {
  private static Log      log                      = LogFactory.getLog(ExpressionDefine.class);
  
  private String name = "";
  private String impl = "";
  
  /**
   * Null until initExpressImpl succeeds; a failed attempt leaves the previous value in place.
   */
  private SecurityExpression expressImpl = null;
  private String desc = "";
  
  public ExpressionDefine(String name,String impl,String desc) {
    this.name = name;
    this.impl = impl;
    this.desc = desc;

    // setImpl does not call initExpressImpl, so changing impl later needs a second explicit call.
    this.initExpressImpl();
  }
  
  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setImpl(String impl) {
    this.impl = impl;
  }

  public String getImpl() {
    return impl;
  }

  public void setDesc(String desc) {
    this.desc = desc;
  }

  public String getDesc() {
    return desc;
  }
  
  public void initExpressImpl(){
    try{
      expressImpl = (SecurityExpression)Class.forName(this.impl).newInstance();
    }
    catch(InstantiationException e1){
      if (log.isErrorEnabled()) {
        log.error("Security Store Init Expression:["+this.name+"] catch[InstantiationException]", e1);
      }
    }
    catch(IllegalAccessException e2){
      if (log.isErrorEnabled()) {
        log.error("Security Store Init Expression:["+this.name+"] catch[IllegalAccessException]", e2);
      }
    }
    catch(ClassNotFoundException e3){
      if (log.isErrorEnabled()) {
        log.error("Security Store Init Expression:["+this.name+"] catch[ClassNotFoundException]", e3);
      }
    }
  }
  
  public SecurityExpression getExpressImpl(){
    return this.expressImpl;
  }
  
  /**
   * Goes through the constructor, so the copy gets its own freshly created instance rather than
   * sharing this one.
   */
  public ExpressionDefine clone(){
    return new ExpressionDefine(name,impl,desc);
  }
  
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("name:["+name+"],impl-class:["+impl+"],desc:["+desc+"]");
    return sb.toString();
  }
}
