/*
 * Forwards sessions, context variables and events to an IAnalyticsDao. It also keeps an in-memory
 * count of stored events, seeded from the DAO at construction. Each logged event raises the count,
 * and once it passes the retention limit the DAO prunes events before the insert.
 */
package com.dorvilor.analytics.dao;

import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.analytics.AnalyticsVariable;
import com.dorvilor.trackevent.Session;

import java.util.List;

public class AnalyticsLogging {

	private IAnalyticsDao analyticsDao;
	private int dbCount = 0;

	public AnalyticsLogging(IAnalyticsDao analyticsDao) {
		this.analyticsDao = analyticsDao;
		dbCount = analyticsDao.countAnalyticsEvent();
	}

	/**
	 * Swapping the DAO does not recount, so dbCount keeps the old store's figure until setDbCount
	 * is called.
	 */
	public void setAnalyticsDao(IAnalyticsDao analyticsHelper) {
		this.analyticsDao = analyticsHelper;
	}

	public int getDbCount() {
		return dbCount;
	}

	public void setDbCount() {
		this.dbCount = analyticsDao.countAnalyticsEvent();
	}

	public void logARAppSession(Session session) {
		analyticsDao.addARAppSession(session);
	}

	public void logARAnalyticsContextVariable(AnalyticsVariable contextVariable, String sessions) {
		analyticsDao.addARAnalyticsContextVariable(contextVariable, sessions);
	}

	public void logARAnalyticsContextVariables(List<AnalyticsVariable> contextVariables, String sessions) {
		analyticsDao.addARAnalyticsContextVariables(contextVariables, sessions);
	}

	public void logARAnalyticsEvent(AnalyticsEvent analyticsEvent) {
		dbCount++;
		// Example: with a limit of N, the (N+1)th event triggers a prune, and because dbCount is
		// not reset here, every later event prunes first too.
		if (dbCount > AnalyticsDao.RETAIN_THESE_MANY_EVENTS) {
			analyticsDao.deleteAnalyticsEvents();
			analyticsDao.addARAnalyticsEvent(analyticsEvent);
		} else {
			analyticsDao.addARAnalyticsEvent(analyticsEvent);
		}
	}

}
