// Stand-in for an outside library: the TCP transport's executor that runs tasks in the calling thread.
package com.taobao.remoting.util;

import java.util.concurrent.Executor;

/**
 * Runs each task at once in the calling thread.
 */
public class DIYExecutor implements Executor {

    private static final DIYExecutor INSTANCE = new DIYExecutor();

    public static DIYExecutor getInstance() {
        return INSTANCE;
    }

    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
