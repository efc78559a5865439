package com.torbetix.greenlight.common.runner;

import com.torbetix.greenlight.common.logging.PipelineLogger;
import com.torbetix.greenlight.exceptions.scanner.ApplicationFailureException;
import com.torbetix.greenlight.factories.scanner.LoggerFactory;

import java.util.ResourceBundle;

/***
 * Class to define a back off period after connection attempts.
 * 
 */
public class SleepingBackOffPolicy {

	private static final PipelineLogger log = LoggerFactory.getLogger();

	/**
	 * These initializers refer to constants declared below; that is allowed because the constants
	 * are compile-time constants.
	 */
	private volatile long initialInterval = DEFAULT_INITIAL_INTERVAL;
	private volatile long maxInterval = DEFAULT_MAX_INTERVAL;
	private volatile long multiplier = DEFAULT_MULTIPLIER; // default to increasing intervals

	// To start with a fixed back off period, set the maximum interval to less
	// than the initial interval, or the multiplier to 1.

	public static final long DEFAULT_INITIAL_INTERVAL = 100;

	/**
	 * The default maximum back off time (30 seconds).
	 */
	public static final long DEFAULT_MAX_INTERVAL = 30000;

	public static final long DEFAULT_MULTIPLIER = 2;
	
	public static final int USE_DEFAULT = -1;

	private long interval;

	/**
	 * the interval between the first and second attempts, defaults to 100 ms.
	 * 
	 * @param initialInterval in milliseconds
	 */
	public void setInitialInterval(long initialInterval) {
		if (initialInterval == USE_DEFAULT) {
			this.initialInterval = DEFAULT_INITIAL_INTERVAL;
		} else {
			// USE_DEFAULT (-1) is checked first. Any other value below 1 becomes 1 ms.
			this.initialInterval = initialInterval > 1 ? initialInterval : 1;
		}
	}

	/**
	 * The next interval is computed as the previous interval multiplied by
	 * the multiplier (cap at maxInterval). Set this to 1 to stay constant;
	 * values below 1 are treated as 1.
	 * 
	 * @param multiplier the multiplier
	 */
	public void setMultiplier(long multiplier) {
		if (multiplier == USE_DEFAULT) {
			this.multiplier = DEFAULT_MULTIPLIER;
		} else {
			// Values below 1 become 1, which keeps the interval constant; for example 0 gives 100,
			// 100, 100.
			this.multiplier = multiplier > 1 ? multiplier : 1;
		}
	}

	/**
	 * The maximum value to use for the next interval. The default value is
	 * {@link #DEFAULT_MAX_INTERVAL}. Set this lower to avoid huge pauses over
	 * long periods of time.
	 * 
	 * @param maxInterval is the maximum interval in milliseconds
	 */
	public void setMaxInterval(long maxInterval) {
		if (maxInterval == USE_DEFAULT) {
			this.maxInterval = DEFAULT_MAX_INTERVAL;
		} else {
			// Zero or negative values other than USE_DEFAULT become 1 ms.
			this.maxInterval = maxInterval > 0 ? maxInterval : 1;
		}
	}

	/**
	 * Create a new instance with the given values; pass {@link #USE_DEFAULT}
	 * for any value that should use its default.
	 *
	 * @param initialInterval in milliseconds
	 * @param maxInterval in milliseconds
	 * @param multiplier multiplier
	 * 
	 */
	public SleepingBackOffPolicy(long initialInterval, long maxInterval, long multiplier) {
		// interval is seeded only here, after the setters have run. Calling setInitialInterval
		// later does not reset it.
		setInitialInterval(initialInterval);
		setMaxInterval(maxInterval);
		setMultiplier(multiplier);
		this.interval = this.initialInterval;
	}

	/**
	 * Create a new instance with default values for all the properties (see the
	 * individual properties for a description of these values).
	 */
	public SleepingBackOffPolicy() {
		// Uses the field defaults of 100 ms initial, 30000 ms max and multiplier 2.
		this.interval = initialInterval;
	}

	/**
	 * @return the interval to sleep for
	 */
	public long getInterval() {
		// Returns the next uncapped value, which can exceed maxInterval; with the defaults it
		// stops at 51200.
		return interval;
	}
	
	private static final ResourceBundle messages = ResourceBundle.getBundle("MessageBundle");

	/**
	 * An interrupt ends the sleep early; it is logged, the interrupt flag is restored, and the
	 * method throws so that the caller stops retrying.
	 */
	public void backOffSleep() throws ApplicationFailureException {
		try {
			long sleepTime = getSleepAndIncrement();
			Thread.sleep(sleepTime);
		} catch (InterruptedException e) {
			log.debug(messages.getString("MSG_THRD_INTRPT"));
			Thread.currentThread().interrupt();
			throw new ApplicationFailureException(messages.getString("MSG_THRD_INTRPT"));
		}
	}
	
	/**
	 * With the defaults the sleeps are 100, 200, 400, … 25600 ms. After that, interval is 51200,
	 * which is at least 30000, so every later sleep is 30000 ms and interval stops growing.
	 */
	private long getSleepAndIncrement() {
		long sleep = this.interval;

		if (sleep >= maxInterval) {
			sleep = maxInterval;
		} else {
			interval = getNextInterval();
		}
		return sleep;
	}
	
	private long getNextInterval() {
		return this.interval * this.multiplier;
	}
	
}
