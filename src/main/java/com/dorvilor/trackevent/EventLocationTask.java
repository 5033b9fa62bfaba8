/*
 * An AsyncTask that keeps a ViewGroup, given to the constructor or replaced through setRv; its
 * background step returns null.
 */
package com.dorvilor.trackevent;

import android.os.AsyncTask;
import android.view.ViewGroup;

public class EventLocationTask extends AsyncTask<EventLocation, Void, EventLocation> { 
	
	private ViewGroup rv;
	
	public EventLocationTask(ViewGroup v) {
	 rv = v;
	}
	
	@Override
	protected EventLocation doInBackground(EventLocation... params) {
		return null;
	}

	public ViewGroup getRv() {
		return rv;
	}

	public void setRv(ViewGroup rv) {
		this.rv = rv;
	}
}
