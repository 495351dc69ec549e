/*
 * Empty class with an explicit no-argument constructor and no fields or behaviour.
 */
package com.zenvavia.aiwriter.model.jbean;

public class BaseBean {
    public BaseBean() {

    }
}
