/*
 * Declares a component that is handed a container object first and then initialised.
 */
package com.taobao.hsfunit.log;

public interface CallbackService {

    public void setHSFContainer(Object hsfContainer);

    public void init() throws Exception;

}
