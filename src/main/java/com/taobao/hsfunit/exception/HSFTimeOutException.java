/*
 * Subclass of HSFException whose four constructors each pass an error code, plus an optional
 * description and cause, unchanged to the matching superclass constructor.
 */
package com.taobao.hsfunit.exception;

/**
 * HSF超时异常
 * 
 */
public class HSFTimeOutException extends HSFException {

    private static final long serialVersionUID = 1L;

    /**
     * Only the code is given; there is no description and no cause.
     */
    public HSFTimeOutException(String hsfExceptionCode) {
        super(hsfExceptionCode);
    }

    public HSFTimeOutException(String hsfExceptionCode, String hsfExceptionDesc, Throwable e) {
        super(hsfExceptionCode, hsfExceptionDesc, e);
    }

    public HSFTimeOutException(String hsfExceptionCode, Throwable e) {
        super(hsfExceptionCode, e);
    }

    public HSFTimeOutException(String hsfExceptionCode, String hsfExceptionDesc) {
        super(hsfExceptionCode, hsfExceptionDesc);
    }
}
