/*
 * Runs analytics database cleanup on an AsyncTask background thread. The operation type passed to
 * execute picks which DAO delete runs, and the DAO's boolean becomes the task's result. Only the
 * clear-and-reset path then recounts events in AnalyticsLogging.
 */
package com.dorvilor.analytics.dao;

import android.os.AsyncTask;

import com.dorvilor.services.IArtisanService;

public class AnalyticsDBManager extends AsyncTask<AnalyticsDBOperationType, Void, Boolean> {

	private IAnalyticsDao analyticsDao;
	private IArtisanService service = null;

	public AnalyticsDBManager(IArtisanService service) {
		this.service = service;
		analyticsDao = service.getAnalyticsManager().getAnalyticsDao();
	}

	@Override
	protected Boolean doInBackground(AnalyticsDBOperationType... params) {
		boolean retVal = false;
		// Only params[0] is read and further operations are ignored; calling execute with no
		// arguments fails with an index error here.
		AnalyticsDBOperationType operation = params[0];
		switch (operation) {
			case RETAIN_1024:
				retVal = _retain1024();
				break;
			case CLEAR_ANALYTICS:
				retVal = _clearAnalytics();
				break;
			case CLEAR_ANALYTICS_AND_RESETCOUNT:
				retVal = _clearAnalyticsAndResetCount();
				break;
			// Any other operation type leaves retVal false without touching the database.
			default:
				break;
		}
		return retVal;
	}

	private boolean _clearAnalyticsAndResetCount() {
		boolean retVal = false;
		retVal = analyticsDao.deleteAllAnalytics();
		// Recounts after the delete so the logging counter reflects the cleared table, whereas
		// _clearAnalytics leaves the counter as it was.
		service.getAnalyticsManager().getAnalyticsLog().setDbCount();
		return retVal;
	}

	private boolean _clearAnalytics() {
		boolean retVal = false;
		retVal = analyticsDao.deleteAllAnalytics();
		return retVal;
	}

	private boolean _retain1024() {
		boolean retVal = false;

		retVal = analyticsDao.deleteAnalyticsEvents();
		return retVal;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
	}

}
