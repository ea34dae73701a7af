/*
 * Keeps one CallbackService in a static field so any caller can share it; the getter returns null
 * until the setter has run.
 */
package com.taobao.hsfunit.log;

public class CallbackServiceHolder {

    private static CallbackService callbackService;

    public static CallbackService getCallbackService() {
        return callbackService;
    }

    public static void setCallbackService(CallbackService callbackService) {
        CallbackServiceHolder.callbackService = callbackService;
    }

}
