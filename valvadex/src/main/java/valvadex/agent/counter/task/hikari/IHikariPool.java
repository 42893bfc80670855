package valvadex.agent.counter.task.hikari;

// a live Hikari pool as HikariPoolCollector reads it, times in nanoseconds
public interface IHikariPool {
	int getActiveCount();

	int getIdleCount();

	int getTotalConnections();

	int getIdleConnections();

	int getActiveConnections();

	int getThreadsAwaitingConnection();

	int getMaximumPoolSize();

	int getMinimumIdle();

	int getConnectionTimeoutCounter();

	long getConnectionCreatedTime();

	long getConnectionUsageTime();

	long getConnectionAcquiredTime();

	long getConnectionTimeout();

	/**
	 * Clears the accumulated counter and time sums, not the live counts.
	 */
	void initializeStats();
}
