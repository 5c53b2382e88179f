/*
 * An Ignite service whose execute loop asks the application's deep-sleep controller to check for
 * overdue encoders, then sleeps 60 seconds, repeating until the service context is cancelled.
 */
package com.fennoza.server.cluster.ignite.service;

import com.fennoza.server.data.AppDataManager;

import java.util.concurrent.TimeUnit;

import org.apache.ignite.Ignite;
import org.apache.ignite.resources.IgniteInstanceResource;
import org.apache.ignite.services.Service;
import org.apache.ignite.services.ServiceContext;

/**
 * Service to periodically check for overdue encoders
 */
public class DeepSleepMonitorService implements Service {
	public static final String NAME = "DeepSleepMonitorService";
	
	private static final long POLL_SECONDS = 60L;
	
	@IgniteInstanceResource
	private Ignite ignite;
	
	@Override
	public void cancel(ServiceContext context) {}

	@Override
	public void init(ServiceContext context) {}

	@Override
	public void execute(ServiceContext context) {
		// Every exception, including an interrupted sleep, is swallowed. If the check throws, the
		// sleep is skipped and the check repeats at once. Stopping relies only on isCancelled,
		// because cancel is empty.
		while (!context.isCancelled()) {
			try {
				checkForOverdueEncoders();
				TimeUnit.SECONDS.sleep(POLL_SECONDS);
			} catch (Exception e) {
				//Intentionally do nothing but keep looping
			}
		}
	}
	
	private void checkForOverdueEncoders() {
		AppDataManager.getInstance().getDeepSleepController().checkForOverdueEncoders();
	}

}
