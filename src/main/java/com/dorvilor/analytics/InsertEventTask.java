package com.dorvilor.analytics;

import com.dorvilor.analytics.dao.AnalyticsLogging;
import com.dorvilor.services.IArtisanService;

public class InsertEventTask implements Runnable {

	private IArtisanService service = null;
	private AnalyticsEvent event = null;

	public InsertEventTask(IArtisanService service, AnalyticsEvent event) {
		this.service = service;
		this.event = event;
	}

	/**
	 * The event's session-scoped variables are registered for the session before the event is
	 * logged and counted.
	 */
	@Override
	public void run() {
		AnalyticsLogging logging = service.getAnalyticsManager().getAnalyticsLog();
		service.getAnalyticsManager().getAnalyticsHandler().registerAllSessionVariables(event.getAnalyticsVariables());
		logging.logARAnalyticsEvent(event);
	}
}
