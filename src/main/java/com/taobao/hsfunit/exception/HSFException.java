/*
 * Checked exception whose message is the code alone, or code and description joined by one space,
 * so code "A" with description "B" gives "A B"; two constructors also keep a cause.
 */
package com.taobao.hsfunit.exception;

/**
 * HSF框架异常：错误码加可选的描述
 */
public class HSFException extends Exception {

    private static final long serialVersionUID = 1L;

    public HSFException(String hsfExceptionCode) {
        super(hsfExceptionCode);
    }

    public HSFException(String hsfExceptionCode, String hsfExceptionDesc) {
        super(hsfExceptionCode + " " + hsfExceptionDesc);
    }

    public HSFException(String hsfExceptionCode, Throwable e) {
        super(hsfExceptionCode, e);
    }

    public HSFException(String hsfExceptionCode, String hsfExceptionDesc, Throwable e) {
        super(hsfExceptionCode + " " + hsfExceptionDesc, e);
    }
}
