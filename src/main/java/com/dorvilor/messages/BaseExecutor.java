/*
 * Abstract base for command executors: it keeps the service passed to setService and supplies an
 * empty execute for subclasses to override.
 */
package com.dorvilor.messages;

import com.dorvilor.services.IArtisanService;

public abstract class BaseExecutor implements CommandExecutor {

	private IArtisanService service;

	public void execute(ArtisanMessage message) {

	}

	public void setService(IArtisanService service) {
		this.service = service;
	}

	@Override
	public IArtisanService getService() {
		return service;
	}

}
