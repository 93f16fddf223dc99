package app.gateway.task;

/**
 * A task queued on TaskRunner.
 */
public interface ManagedTask extends Runnable {
}
