package im.common.jobs;

/**
 * Work that a JobManager runs on one of its threads.
 */
public interface Job extends Runnable {
}
