/*
 * Declares a lifecycle for an operation on an HSFDeploy object: set the object, begin, then commit
 * or roll back.
 */
package com.taobao.hsfunit.deploy.operation;

import com.taobao.hsf.domain.HSFDeploy;

public interface DeployOperation {
    void setDomainObject(HSFDeploy domainObject);

    void begin() throws Exception;

    void commit() throws Exception;

    void rollback();

    void forceRollback() throws Exception;

    int getType();
}
