/*
 * Contract for objects that act on an ArtisanMessage using an injected IArtisanService.
 */
package com.dorvilor.messages;

import com.dorvilor.services.IArtisanService;

public interface CommandExecutor {

	public void setService(IArtisanService service);

	public IArtisanService getService();

	public void execute(ArtisanMessage message);
}
