/*
 * Keeps one single-thread executor reachable through Holder.runner, so tasks queued on it run one
 * at a time in the order they were submitted.
 */
package app.gateway.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background thread, so that the SDK's tasks run in the order queued.
 */
public class TaskRunner {

    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static class Holder {
        public static final TaskRunner runner = new TaskRunner();
    }
}
