/*
 * Routes two kinds of broadcast. A screen-appeared intent seen while in edit mode queues
 * uploadCapture on the service's executor. Entering edit mode registers on the event bus, starts a
 * 100 ms timer of CanvasUpdateOperation ticks and uploads a "control" draft screenshot. Each tick
 * re-reads the view tree and checksums its serialized form, then sends a screenshot when the tree
 * changed or more than 3 seconds have passed; a tick that finds edit mode off stops the timer.
 * View metadata is loaded once from the viewProperties.json asset and feeds both reverse
 * engineering and getViewMetadataForView. Applied or unwound change events upload a screenshot for
 * the editing draft or for the control.
 */
package com.dorvilor.viewmanagement;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import com.dorvilor.analytics.AnalyticsUtils;
import com.dorvilor.error.ArtisanException;
import com.dorvilor.jackson.JacksonUtils;
import com.dorvilor.messages.OutboundMessageManager;
import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.ArtisanChangesApplied;
import com.dorvilor.otto.event.ArtisanChangesUnwound;
import com.dorvilor.reverseengineering.models.ReverseEngineeredView;
import com.dorvilor.reverseengineering.models.ViewMetaData;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.state.ArtisanState;
import com.dorvilor.utils.ArtisanDebug;
import com.google.common.base.Optional;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.otto.Subscribe;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.CRC32;

/**
 * Listens for screen-appeared and state-change broadcasts. While edit mode is on, it
 * reverse-engineers the current activity's view tree and uploads screenshots. viewHierarchy and
 * serializedHierarchy are written from both executor and timer threads, each holding this manager's
 * lock.
 */
@SuppressWarnings("unchecked")
public class ArtisanCanvasManager extends BroadcastReceiver implements
		CanvasManager {

	private IArtisanService service = null;
	/**
	 * Maps a view class's canonical name to its metadata. It is null until loaded, and stays null
	 * after a failed load, so the next call tries again.
	 */
	private HashMap<String, ViewMetaData> metadataHierarchy;
	/**
	 * Updated only when shouldSendScreen sees a different checksum.
	 */
	private long lastCRC = 0;
	/**
	 * Epoch milliseconds of the last screenshot sent by a timer tick. It starts at 0, so the first
	 * tick's elapsed time is far above 3000 ms and that tick always sends.
	 */
	private long lastSent;
	/**
	 * Set as a side effect of CalcScreenCRC and cleared by uploadCapture; uploadDraft passes along
	 * whatever value it holds when called.
	 */
	private String serializedHierarchy = null;
	/**
	 * Cache read by reverseEngineerViews; any non-null value is returned without reading the
	 * screen again, so callers set it to null to force a fresh read.
	 */
	private ReverseEngineeredView viewHierarchy = null;
	private Timer uploadTimer = new Timer();
	/**
	 * Read by notifyChangesApplied; uploadDraft turns a null value into "control".
	 */
	private String currentlyEditingDraftId;

	public ArtisanCanvasManager(IArtisanService service) {
		this.service = service;
	}

	@Override
	public String getCurrentlyEditingDraftId() {
		return currentlyEditingDraftId;
	}

	@Override
	public void setCurrentlyEditingDraftId(String currentlyEditingDraftId) {
		this.currentlyEditingDraftId = currentlyEditingDraftId;
	}

	@Override
	public void populateMetadataHierarchy() {
		// Loads metadata only if it is not already loaded. Parse and IO failures are logged and
		// swallowed, leaving the map null.
		if (metadataHierarchy == null) {
			Optional<Activity> lastBoundActivity = service
					.getLastConnectedClient();
			if (lastBoundActivity.isPresent()) {
				try {
					populateMetadataHierarchy(lastBoundActivity.get());
				} catch (JsonParseException jsonError) {
					ArtisanDebug.e("problem parsing view properties json",
							jsonError);
				} catch (JsonMappingException jsonError) {
					ArtisanDebug.e("problem parsing view properties json",
							jsonError);
				} catch (IOException jsonError) {
					ArtisanDebug.e("problem accessing viewProperties.json",
							jsonError);
				}
			}
		}
	}

	@Override
	public void uploadScreenShotWaitForAwsUrl() {
		// The returned Future is discarded, so the task's own catch is the only place a failure
		// surfaces.
		service.getExecutorService().submit(new Runnable() {
			@Override
			public void run() {
				waitForAwsUrl();
				// As in uploadScreenShot, an exception is logged, not lost in the discarded future.
				try {
					uploadCapture();
				} catch (final Exception e) {
					ArtisanDebug.d("problem getting screenshot:" + e.getMessage());
				}
			}

			private void waitForAwsUrl() {
				int attempts = 0;
				// Polls up to 5 times, 250 ms apart, so it waits at most about 1.25 s. It then
				// uploads whether or not a bucket URL appeared.
				while (attempts < 5
						&& service.getState().getAwsBucketURL() == null) {
					try {
						// An interrupt is ignored and the attempt still counts.
						Thread.sleep(250);
					} catch (final InterruptedException ignored) {
					}
					attempts++;
				}
			}
		});
	}

	@Override
	public void uploadScreenShot() {
		service.getExecutorService().submit(new Runnable() {
			@Override
			public void run() {
				// Every exception here is logged and dropped.
				try {
					uploadCapture();
				} catch (final Exception e) {
					ArtisanDebug.d("problem getting screenshot:"
							+ e.getMessage());
				}
			}
		});
	}

	/**
	 * Besides returning the CRC32 value, in the range 0 to 2^32-1, this stores the serialized tree
	 * in serializedHierarchy, which the timer tick then hands to ArtisanScreenShot.
	 */
	private long CalcScreenCRC(ReverseEngineeredView hierarchy) {
		serializedHierarchy = OutboundMessageManager.serialize(hierarchy);
		final CRC32 crc = new CRC32();
		crc.update(serializedHierarchy.getBytes());
		return crc.getValue();
	}

	@Override
	public void sendScreenDefinitionUpdate() {
		// Returns without sending unless the state is selecting or editing a screen.
		if (!service.getState().isSelectingScreen()
				&& !service.getState().isEditingScreen()) {
			return;
		}

		try {
			Optional<Activity> activity = service.getLastConnectedClient();
			if (activity.isPresent()) {
				// reverseEngineerViews returns the cached tree when one is present, so called from
				// uploadCapture this describes the same tree as the screenshot just taken.
				String screenDefinitionUpdate = OutboundMessageManager
						.buildScreenDefinitionUpdateMessage(
								AnalyticsUtils.getScreenName(activity.get()),
								service.getState().getCanvasSocketId(),
								reverseEngineerViews(activity.get()));
				service.getMessageManager().sendMessage(screenDefinitionUpdate);
			}
		} catch (Exception e) {
			// Every failure, IOException included, is rethrown as ArtisanException. From
			// uploadCapture it passes its IOException catch and is logged by the executor task's
			// catch.
			throw new ArtisanException("problem sending screen update", e);
		}
	}

	/**
	 * Example: with the same checksum and the last send 1000 ms ago, this returns false; with the
	 * same checksum and 3500 ms elapsed, it returns true; a new checksum returns true and becomes
	 * lastCRC.
	 */
	private boolean shouldSendScreen(ReverseEngineeredView hierarchy) {
		long newCRC = CalcScreenCRC(hierarchy);

		boolean send = false;
		if (lastCRC == newCRC) {
			send = false;
		} else {
			lastCRC = newCRC;
			send = true;
		}

		Date now = new Date();
		long elapsed = now.getTime() - lastSent;
		// if elapsed is greater than 3 seconds, go ahead and send the screenshot
		if (send || elapsed > 3000) {
			return true;
		}

		return false;
	}

	@Override
	public void uploadDraft(String draftid) {
		Optional<Activity> activity = service.getLastConnectedClient();
		if (activity.isPresent()) {
			// A null draft id uploads as screenshot_control.jpeg.
			String draft = draftid == null ? "control" : draftid;

			final ArtisanScreenShot draftScreenShot = new ArtisanScreenShot(
					service, activity.get(), serializedHierarchy,
					String.format("screenshot_%s.jpeg", draft),
					ArtisanScreenShot.UploadType.S3);
			draftScreenShot.captureAndUpload();
		}
	}

	/**
	 * Screenshots go to REFLECTOR while a screen is being edited and to S3 otherwise.
	 */
	private ArtisanScreenShot.UploadType pickDestination() {
		return service.getState().isEditingScreen() ? ArtisanScreenShot.UploadType.REFLECTOR
				: ArtisanScreenShot.UploadType.S3;
	}

	/**
	 * Holds this object's lock, the same one a timer tick takes, so the two never rebuild the
	 * shared caches at once.
	 */
	private synchronized void uploadCapture() {
		Optional<Activity> activity = service.getLastConnectedClient();
		if (activity.isPresent()) {
			try {
				// The timer's tree may be of the screen before this one, so the tree is read again.
				viewHierarchy = null;
				viewHierarchy = reverseEngineerViews(activity.get());
				String screenChangeMessage = OutboundMessageManager
						.buildScreenChangedMessage(
								AnalyticsUtils.getScreenName(activity.get()),
								service.getState().getCanvasSocketId());
				// The screen-changed message goes out before the screenshot and the screen
				// definition.
				service.getMessageManager().sendMessage(screenChangeMessage);
				final ArtisanScreenShot screenShot = new ArtisanScreenShot(
						service, activity.get(), OutboundMessageManager.serialize(viewHierarchy),
						"screenshot.jpeg", pickDestination());
				screenShot.captureAndUpload();
				// Runs while viewHierarchy is still set, so the definition reuses the tree read
				// above.
				sendScreenDefinitionUpdate();
				// Clearing both caches makes the next reader rebuild from the live screen.
				viewHierarchy = null;
				serializedHierarchy = null;
			} catch (IOException e) {
				ArtisanDebug
						.e("Exception when reverse-engineering screen for screenshot upload",
								e);
			}
		}
	}

	/**
	 * Reverse engineer the current content view, caching the result. Return
	 * the viewHierarchy structure.
	 */
	@Override
	public ReverseEngineeredView reverseEngineerViews(Activity activity)
			throws IOException {
		// A cached tree is returned as is, even if the activity now shows other views.
		if (viewHierarchy == null) {
			populateMetadataHierarchy(activity);
			// android.R.id.content is the container holding the activity's own layout, so the tree
			// covers app content only.
			View contentView = activity
					.findViewById(android.R.id.content);
			viewHierarchy = new ReverseEngineeredView(contentView,
					metadataHierarchy);
		}
		return viewHierarchy;
	}

	private void populateMetadataHierarchy(Activity activity)
			throws IOException, JsonParseException, JsonMappingException {
		if (metadataHierarchy == null) {
			ObjectMapper objectMapper = JacksonUtils.getDefaultMapper();
			InputStream in = new BufferedInputStream(activity.getAssets().open(
					"viewProperties.json"));
			// The anonymous TypeReference subclass carries the full generic map type, so Jackson
			// builds ViewMetaData values rather than plain maps.
			TypeReference<HashMap<String, ViewMetaData>> mapType = new TypeReference<HashMap<String, ViewMetaData>>() {
			};
			metadataHierarchy = objectMapper
					.<HashMap<String, ViewMetaData>> readValue(in, mapType);
			in.close();
		}
	}

	private boolean screenAppeared(Intent intent) {
		return "ActivityScreenAppeared".equals(intent.getAction());
	}

	/**
	 * True only when the action is the state-changed broadcast and the EDIT_MODE_CHANGED extra is
	 * true; a missing extra counts as false.
	 */
	private boolean enteredEditMode(Intent intent) {
		final boolean stateChanged = ArtisanState.BROADCAST_STATE_CHANGED
				.equals(intent.getAction());
		boolean editMode = false;
		if (intent.hasExtra(ArtisanState.EDIT_MODE_CHANGED)) {
			editMode = intent.getExtras().getBoolean(
					ArtisanState.EDIT_MODE_CHANGED);
		}
		if (stateChanged && editMode) {
			return true;
		}

		return false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Screen-appeared broadcasts trigger an upload only while edit mode is on.
		if (screenAppeared(intent) && service.getState().isEditMode()) {
			ArtisanDebug.e("sending a screenshot!");
			uploadScreenShot();
		} else if (enteredEditMode(intent)) {
			startCanvasUpdates();
			// The first draft screenshot after entering edit mode is always the control.
			uploadDraft("control");
		}
	}

	@Override
	public void turnOffSleep() {
		final Optional<Activity> client = service.getLastConnectedClient();
		if (client.isPresent()) {
			final Activity activity = client.get();
			// Window flags are changed on the activity's UI thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.getWindow().addFlags(
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			});
		}
	}

	@Override
	public void turnOnSleep() {
		final Optional<Activity> client = service.getLastConnectedClient();
		if (client.isPresent()) {
			final Activity activity = client.get();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.getWindow().clearFlags(
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			});
		}

	}

	/**
	 * A cancelled java.util.Timer cannot schedule again, so a fresh Timer is kept ready for the
	 * next startCanvasUpdates.
	 */
	private void stopCanvasUpdates() {
		EventBus.unregister(this);
		if (uploadTimer != null) {
			uploadTimer.cancel();
		}
		uploadTimer = new Timer();
	}

	private void startCanvasUpdates() {
		EventBus.register(this);
		// Cancels any earlier schedule so only one tick sequence runs, then replaces the cancelled
		// timer, which could not accept the new task.
		if (uploadTimer != null) {
			uploadTimer.cancel();
			uploadTimer = new Timer();
		}
		TimerTask update = new CanvasUpdateOperation();
		// First tick after 1 ms, then every 100 ms at a fixed rate.
		uploadTimer.scheduleAtFixedRate(update, 1, 100);
	}

	@Subscribe
	public void notifyChangesApplied(ArtisanChangesApplied applied) {
		uploadDraft(currentlyEditingDraftId);
	}

	@Subscribe
	public void notifyChangesUnwound(ArtisanChangesUnwound unwound) {
		uploadDraft("control");
	}

	public class CanvasUpdateOperation extends TimerTask {

		@Override
		public void run() {
			ArtisanState state = service.getState();
			// The tick ends its own cycle; Timer.cancel lets the running task finish.
			if (!state.isEditMode()) {
				stopCanvasUpdates();
				return;
			}
			// The executor's uploadCapture uses the same caches, so a tick waits for it to finish.
			synchronized (ArtisanCanvasManager.this) {
				Optional<Activity> activity = service.getLastConnectedClient();
				if (activity.isPresent()) {
					try {
						// The cache is dropped each tick, so the checksum sees the screen as it is now.
						viewHierarchy = null;
						viewHierarchy = reverseEngineerViews(activity.get());
						if (shouldSendScreen(viewHierarchy)) {
							final ArtisanScreenShot screenShot = new ArtisanScreenShot(
									service, activity.get(), serializedHierarchy,
									"screenshot.jpeg", pickDestination());
							screenShot.captureAndUpload();
							// lastSent moves only when a screenshot is sent, so the 3-second
							// fallback counts from the last actual send.
							lastSent = new Date().getTime();
						}
					} catch (IOException e) {
						ArtisanDebug.e("problem sending screenshot");
					}
				}
			}
		}

	}

	@Override
	public ViewMetaData getViewMetadataForView(View view) {
		ViewMetaData viewMetaData = null;
		if (metadataHierarchy == null) {
			return viewMetaData;
		}

		String className = view.getClass().getCanonicalName();
		if (metadataHierarchy.containsKey(className)) {
			viewMetaData = metadataHierarchy.get(className);
		} else {
			viewMetaData = metadataHierarchy.get(android.view.View.class
					.getCanonicalName());
		}

		return viewMetaData;
	}

}
