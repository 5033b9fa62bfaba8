/*
 * Contract for the WebSocket messaging layer: start or stop the link, either blocking or not,
 * check it, send text or analytics events, and map command names to executors.
 */
package com.dorvilor.network;

import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.messages.CommandExecutor;

public interface MessageManager {

	public abstract void startupWebSocket();

	public abstract boolean isSocketConnected();

	public abstract void sendMessage(String message);

	public abstract void shutdownWebSocketSynchronous();

	public abstract void shutdownWebSocketAsync();

	public abstract CommandExecutor getCommandExecutorForCommand(String command)
			throws ClassNotFoundException, InstantiationException,
			IllegalAccessException;

	public abstract void sendEventActuatedMessage(AnalyticsEvent aEvent);

}
