/*
 * Keeps one WebSocket link to the messaging server, runs the server commands that arrive on it,
 * and forwards analytics broadcasts back as event messages. startupWebSocket turns on retry mode
 * and calls establishWebSocketConnection, which loads any saved device id, builds the /ms URI and
 * starts a new client. That client calls onConnect, onMessage and onDisconnect on this object.
 * onMessage saves the first device id it sees to DeviceInfo.json and runs a command class found by
 * reflection. After a drop in retry mode, a timer reconnects five seconds later, up to three times
 * in a row; shutdown clears retry mode and cancels that timer.
 */
package com.dorvilor.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.androidwebsockets.WebSocketClient;
import com.dorvilor.configuration.ArtisanConfiguration;
import com.dorvilor.error.ArtisanException;
import com.dorvilor.fileutils.FileManager;
import com.dorvilor.gesture.ArtisanNotificationManager;
import com.dorvilor.messages.ArtisanMessage;
import com.dorvilor.messages.CommandExecutor;
import com.dorvilor.messages.OutboundMessageManager;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.state.ArtisanState;
import com.dorvilor.utils.ArtisanDebug;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebSocket Manager
 * 
 */
public class ArtisanMessageManager extends BroadcastReceiver implements WebSocketClient.Listener, MessageManager {

	public static final String TAG = "MessageManager";

	/**
	 * Replaced by a new client on every connection attempt; shutdown disconnects whichever client
	 * is current.
	 */
	private WebSocketClient webSocketClient;
	/**
	 * Set only by onConnect and onDisconnect, so it follows the client's callbacks rather than
	 * calls to disconnect.
	 */
	private boolean socketIsOpen;
	/**
	 * Counts reconnect attempts since the last successful connect or startup, both of which reset
	 * it to zero.
	 */
	private int retries = 0;
	/**
	 * While true, a disconnect schedules a reconnect; startupWebSocket sets it and both shutdown
	 * forms clear it.
	 */
	private boolean retryMode;
	/** Runs the reconnect that follows a disconnect; shutting the socket down cancels it. */
	private Timer reconnectTimer;
	/**
	 * Reconnect attempts allowed before retrying stops; a successful connect restores the full
	 * count.
	 */
	private static final int NUMBER_OF_RETRIES = 3;

	private Context context;
	private IArtisanService service;
	private FileManager fileManager;

	/**
	 * Context and file manager are read once from the service here, while configuration and state
	 * are fetched from it on each use.
	 */
	public ArtisanMessageManager(IArtisanService service) {
		this.service = service;
		this.context = service.getContext();
		this.fileManager = service.getFileManager();
		this.socketIsOpen = false;
	}

	@Override
	public void startupWebSocket() {
		// Resets the retry count and turns retry mode back on before connecting, so drops of this
		// new connection reconnect even after an earlier shutdown.
		this.retries = 0;
		this.retryMode = true;
		this.establishWebSocketConnection();
	}


	/* (non-Javadoc)
	 * @see com.dorvilor.network.MessageManager#isSocketConnected()
	 */
	@Override
	public boolean isSocketConnected() {
		// The flag lags the client: after a shutdown it stays true until onDisconnect arrives.
		return this.socketIsOpen;
	}


	/* (non-Javadoc)
	 * @see com.dorvilor.network.MessageManager#sendMessage(java.lang.String)
	 */
	@Override
	public void sendMessage(String message) {
		// Messages sent while the socket is closed are logged and dropped, not queued.
		if (this.socketIsOpen) {
			this.webSocketClient.send(message);
		} else {
			ArtisanDebug.d("", String.format("Socket Is Closed. Can't Send Message"));
		}
	}


	private String buildWebSocketUri() {
		ArtisanConfiguration config = service.getConfiguration();
		ArtisanState state = service.getState();
		// The configured socket URL keeps its scheme and host, its path is replaced by /ms, and
		// the parameters below are appended with Uri.Builder's encoding.
		Uri absoluteUri = Uri.parse(config.webSocketAtURL(""));

		Uri.Builder uriBuilder = absoluteUri.buildUpon();
		uriBuilder.path("/ms");
		uriBuilder.appendQueryParameter("userId", state.getCanvasUserId());
		uriBuilder.appendQueryParameter("appId", config.getAppID());
		uriBuilder.appendQueryParameter("version", config.getVersion());
		uriBuilder.appendQueryParameter("deviceSdkVersion", "2.0.10.1");
		uriBuilder.appendQueryParameter("type", "APP-Android");

		// Without an id loaded from DeviceInfo.json or taken from a received message, the URI
		// carries no deviceId parameter.
		String canvasSocketId = state.getCanvasSocketId();
		if (canvasSocketId != null) {
			uriBuilder.appendQueryParameter("deviceId", canvasSocketId);
		}

		if (context != null) {
			// ns carries NetworkReachability's code: 0 for none, 1 for mobile, 2 for Wi-Fi.
			uriBuilder.appendQueryParameter("ns", String.format("%d", NetworkReachability.getNetworkStatus(context)));
		}

		return uriBuilder.build().toString();
	}


	/**
	 * Build WebSocket URL and connect.
	 */
	private void establishWebSocketConnection() {
		// Runs first so an id saved earlier is already in state when the URI is built, and is sent
		// as deviceId.
		verifyDeviceId();
		ArtisanDebug.d("", "Starting Up Web Socket");
		String urlString = buildWebSocketUri();
		ArtisanDebug.d("", "Web Socket URL String: " + urlString);
		try {
			URI uri = new URI(urlString);
			// A fresh client is made on each attempt, with this manager as listener for all of its
			// callbacks.
			webSocketClient = new WebSocketClient(uri, this, null);
			webSocketClient.startHandler();
			webSocketClient.connect();

		} catch (URISyntaxException e) {
			// With a malformed URI no client is started for this attempt, so no callback follows
			// and no retry is scheduled.
			ArtisanDebug.e("", String.format("Error creating URI from urlString: %s", urlString));
		}

	}


	/* (non-Javadoc)
	 * @see com.dorvilor.network.MessageManager#shutdownWebSocketSynchronous()
	 */
	@Override
	public void shutdownWebSocketSynchronous() {
		shutdownWebSocket(true);
	}


	/* (non-Javadoc)
	 * @see com.dorvilor.network.MessageManager#shutdownWebSocketAsync()
	 */
	@Override
	public void shutdownWebSocketAsync() {
		shutdownWebSocket(false);
	}
	
	
	/**
	 * Disconnect the web socket.  If synchronous, then wait until the client is no longer connected.
	 * @param synchronous
	 */
	private void shutdownWebSocket(boolean synchronous) {
		ArtisanDebug.d("Shutting Down Web Socket");
		// Retry mode is cleared before disconnecting, so the resulting onDisconnect schedules
		// nothing, and cancelling the timer stops a reconnect already pending.
		retryMode = false;
		if (reconnectTimer != null) {
			reconnectTimer.cancel();
		}
		if (webSocketClient != null) {
			webSocketClient.disconnect();
		}
		if (synchronous) {
			// Polls every 100 ms until the client reports it is disconnected. An interrupt is
			// logged and the wait continues, and the loop has no time limit.
			while (webSocketClient != null && webSocketClient.isConnected()) {
				try {
					ArtisanDebug.d("Waiting for Web Socket to disconnect");
					Thread.sleep(100);
				} catch (InterruptedException e) {
					ArtisanDebug.e(TAG, "Interrupted while waiting for socket to Disconnect", e);
				}
			}
		}
	}


	/**
	 * Heuristic type retry
	 */
	private void tryToReconnect() {
		// retries is incremented before connecting, so the log shows 1, 2, 3. A shutdown since the
		// disconnect ends retry mode, so nothing reconnects.
		if (retryMode && retries < NUMBER_OF_RETRIES) {
			retries++;
			ArtisanDebug.d("", String.format("Trying to Establish Web Socket Connection for the %dth time", retries));
			establishWebSocketConnection();
		}
	}


	/**
	 * Loads the stored id into state. A missing file, unparsable JSON or a missing deviceId key
	 * (getString then throws JSONException) leaves state unchanged and is only logged.
	 */
	private void verifyDeviceId() {
		String filePath = this.deviceIdFilePath();
		boolean fileExists = this.fileManager.fileExists(filePath);
		if (fileExists) {
			String content =  this.fileManager.readFile(filePath);
			ArtisanDebug.d("", String.format("FilePath for DeviceId:%s", filePath));
			ArtisanDebug.d("", String.format("Content from DeviceId File:%s", content));
			String deviceIdFromFile = null;

			JSONObject deviceInfoJSON = null;
			try {
				deviceInfoJSON = new JSONObject(content);
				deviceIdFromFile = deviceInfoJSON.getString("deviceId");
			} catch (JSONException e) {
				e.printStackTrace();
				ArtisanDebug.e("", String.format( "Exception in Serializing DeviceId JSON:%s", e.getLocalizedMessage() ));
			} finally {
				// Only a fully parsed value reaches state; after any failure deviceIdFromFile is
				// still null and nothing is set.
				if (deviceIdFromFile != null) {
					this.service.getState().setCanvasSocketId(deviceIdFromFile);
					ArtisanDebug.d("", String.format("Got DeviceId/CanvasSocketId from file: %s", deviceIdFromFile));
				}
			}
		} else {
			ArtisanDebug.e("", String.format("Unable To find device Id in path:%s", filePath));
		}
	}

	/**
	 * State is updated before the file write, so later connections use the id even if writing
	 * fails; the write result is only logged.
	 */
	private void persistCanvasSocketId(String canvasSocketId) {
		String filePath = this.deviceIdFilePath();
		String fileContents = null;
		ArtisanState state = this.service.getState();
		state.setCanvasSocketId(canvasSocketId);
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("deviceId", state.getCanvasSocketId());
			fileContents = jsonObject.toString();
			ArtisanDebug.d("", String.format("FilePath for DeviceId:%s", filePath));
			boolean writeSucceeded = this.fileManager.writeOnFile(filePath, fileContents);
			ArtisanDebug.d("", String.format("File write operation %s for Device Id :%s", writeSucceeded ? "Succeeded" : "Failed", state.getCanvasSocketId()));

		} catch (JSONException e) {
			ArtisanDebug.e("", String.format("Error Constructing JSON For Device Id:%s", state.getCanvasSocketId()));
		} catch (ArtisanException e) {
			ArtisanDebug.e("Error writing message: " + fileContents + " to filepath: " + filePath);
		}
	}

	/**
	 * Shared by the read and the write so both use the same file; a home directory of /data/x
	 * gives /data/x/DeviceInfo.json.
	 */
	private String deviceIdFilePath() {
		String homeDirectory = this.fileManager.getHomeDirectory();
		StringBuilder builder = new StringBuilder(homeDirectory);
		builder.append(File.separator);
		builder.append("DeviceInfo.json");
		return builder.toString();
	}


	/**
	 * WebSocket on connect
	 */
	@Override
	public void onConnect() {
		this.socketIsOpen = true;
		// Resetting here gives each later drop a full three attempts; otherwise attempts would add
		// up across separate outages.
		this.retries = 0;
		ArtisanNotificationManager notificationManager = new ArtisanNotificationManager(this.context);
		notificationManager.showLoginNotification(android.R.drawable.presence_online, "Click to Logout");
		ArtisanDebug.d("", "Socket Connection has been established");
	}


	/**
	 * WebSocket on message string
	 */
	@Override
	public void onMessage(String payload) {
		String command = null;
		// The failures caught below are logged and not rethrown, so one bad message ends only its
		// own handling.
		try {
			// A new ObjectMapper is built for every message.
			ObjectMapper mapper = new ObjectMapper();
			ArtisanMessage message = mapper.readValue(payload, ArtisanMessage.class);
			command = message.getCommand();
			
			//If we do not have DeviceId persist, persist the Id from the message
			if (service.getState().getCanvasSocketId() == null) {
				// Only the first message that arrives with no id in state decides the persisted
				// id; later messages never overwrite it.
				this.persistCanvasSocketId(message.getDeviceId());
			}
			
			// A message without a command only serves to persist the id above.
			if (command != null) {
				CommandExecutor executor = this.getCommandExecutorForCommand(command);
				// Executors are created by reflection with no arguments, so the service is handed
				// over here, before execute.
				executor.setService(this.service);
				executor.execute(message);
			}

		} catch (JsonMappingException e) {
			ArtisanDebug.e("", "JSONMappingException: " + e.getLocalizedMessage());
			
			e.printStackTrace();

		} catch (ClassNotFoundException e) {
			ArtisanDebug.e("", "No Class Found For Command:" + command);
			
			e.printStackTrace();

		} catch (InstantiationException e) {
			ArtisanDebug.e("", "Exception in execution of command: " + e.getLocalizedMessage());
			
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			ArtisanDebug.e("", "Exception in execution of command: " + e.getLocalizedMessage());
			
			e.printStackTrace();
		} catch (NullPointerException e) {
			ArtisanDebug.e("", "Null Pointer: " + e.getLocalizedMessage());
			
			e.printStackTrace();
		} catch (JsonParseException e) {
			ArtisanDebug.e("", "JSON Parse Exception: " + e.getLocalizedMessage());
			
			e.printStackTrace();
		} catch (IOException e) {
			ArtisanDebug.e("", "IO Exception: " + e.getLocalizedMessage());
			
			e.printStackTrace();
		}
	}


	/* (non-Javadoc)
	 * @see com.dorvilor.network.MessageManager#getCommandExecutorForCommand(java.lang.String)
	 */
	@Override
	public CommandExecutor getCommandExecutorForCommand(String command) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		// Returns null when the class exists but is not a CommandExecutor. A missing class, or one
		// whose no-argument constructor can't be used, throws to the caller.
		CommandExecutor result = null;
		char[] commandCharacters = command.toCharArray();
		// Only the first character is uppercased, so "login" maps to
		// com.dorvilor.messages.commands.LoginARImpl. The command must not be empty.
		commandCharacters[0] = command.toUpperCase().charAt(0); // proper case first letter

		// The rest of the name keeps its case, so setProperty becomes
		// com.dorvilor.messages.commands.SetPropertyARImpl.
		String properCaseCommand = new String(commandCharacters); 
		String packageName = "com.dorvilor.messages.commands";
		String classForCommand = String.format("%s.%sARImpl", packageName, properCaseCommand);
		Class<?> commandImplClass = Class.forName(classForCommand);
		Object newExecutor;

		// Class.newInstance calls the no-argument constructor, so every command class needs an
		// accessible one.
		newExecutor = commandImplClass.newInstance();
		if (newExecutor instanceof CommandExecutor) {
			result = (CommandExecutor) newExecutor;
			ArtisanDebug.d("", String.format("Got Executor: %s Command:%s", classForCommand, command));

		} else {
			ArtisanDebug.e("", String.format("Class for %s is not a command executor", command));
		}

		return result;

	}

	/**
	 * WebSocket on message byte array
	 */
	@Override
	public void onMessage(byte[] data) {}


	/**
	 * WebSocket on disconnect
	 */
	@Override
	public void onDisconnect(int code, String reason) {
		// Cleared first so sendMessage stops writing at once.
		this.socketIsOpen = false;
		ArtisanDebug.d("", String.format("Socket Connection has been closed. Code:%d\n Reason:%s", code, reason));
		// Outside retry mode, as after a shutdown, a drop ends here. In retry mode a reconnect is
		// scheduled even when the retries are used up; tryToReconnect then does nothing.
		if (retryMode) {
			ArtisanNotificationManager notificationManager = new ArtisanNotificationManager(this.context);
			notificationManager.showLoginNotification(android.R.drawable.presence_busy, "Click to Logout");

			final Timer timer = new Timer();
			// Only the latest timer is kept, and that is the one shutdown can cancel.
			reconnectTimer = timer;
			TimerTask timerJob = new TimerTask() {

				@Override
				public void run() {
					// The task runs on the Timer's own thread. Posting to the main looper makes
					// the reconnect run on the main thread, and cancelling the timer afterwards
					// ends that thread.
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable() {
						public void run() {
							tryToReconnect();
						}
					});
					timer.cancel();
				}
			};
			// Three failed drops in a row therefore give attempts about five seconds after each,
			// logged as the 1th, 2th and 3th time.
			timer.schedule(timerJob, 5000);
		}
	}


	/**
	 * WebSocket on error
	 */
	@Override
	public void onError(Exception error) {
		// Only logged; reconnecting depends on onDisconnect being called.
		ArtisanDebug.e("", String.format("Exception while Establishing WebSocket Connection:%s", error.getLocalizedMessage()));
	}

	/*
	 * (non-Javadoc)
	 * @see com.dorvilor.network.MessageManager#sendEventActuatedMessage(com.dorvilor.analytics.AnalyticsEvent)
	 */
	@Override
	public void sendEventActuatedMessage(AnalyticsEvent aEvent) {
		// The list holds one map, with the event's action under action and its category under
		// location.
		List<HashMap<String, Object>> args = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> argsItem = new HashMap<String, Object>();
		argsItem.put("action", aEvent.getAction());
		argsItem.put("location", aEvent.getCategory());
		args.add(argsItem);

		String aMsg = OutboundMessageManager.buildEventActuationMessage(aEvent.getLabel(), aEvent.getControl(),
				aEvent.getControlEvent(), args);

		// If the socket is closed, the event is dropped with a log line.
		this.sendMessage(aMsg);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Every broadcast with extras is forwarded whatever its broadcast_msg_type, which is only
		// logged. The data extra must hold an AnalyticsEvent, or the cast throws
		// ClassCastException.
		Bundle extras = intent.getExtras();
		if (extras != null) {
			String broadcastMessageType = extras.getString("broadcast_msg_type");
			ArtisanDebug.d("ART", "messageManager got a broadcast msg: " + broadcastMessageType);
			AnalyticsEvent aEvent = (AnalyticsEvent)extras.get("data");
			this.sendEventActuatedMessage(aEvent);
		}
	}

}
