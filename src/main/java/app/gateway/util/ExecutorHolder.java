package app.gateway.util;

import app.gateway.task.TaskRunner;

import java.util.concurrent.Executor;

/**
 * Runs work off the main thread, on the SDK's one background thread.
 */
public class ExecutorHolder {

    public static final Executor executor = TaskRunner.Holder.runner.executor;
}
