/*
 * Recognises a press-and-hold followed by a drawn shape, and opens a login dialog when the shape
 * matches. onGestureStarted starts recording touch points and schedules a timer. If the touch
 * stays within ALLOWABLE_MOVEMENT of its first point until the timer fires, holdTimeoutReached
 * sets waitedTimeframe on the main thread. Moving further before then cancels the timer through
 * reset(). onGestureEnded passes the recorded points to ArtisanPatternMatcher only when the hold
 * completed, then clears points and the flags for the next touch.
 */
package com.dorvilor.gesture;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.gesture.GestureOverlayView;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dorvilor.services.ArtisanBoundActivity;
import com.dorvilor.state.ArtisanState;
import com.dorvilor.utils.ArtisanConstants;
import com.dorvilor.utils.ArtisanDebug;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/** Artisan Gesture listener that requires holding still for WAIT_TIME seconds before the gesture is recognized.*/
public class ArtisanGestureListener implements GestureOverlayView.OnGestureListener
{
	/** Set when the touch moves away from its start before the hold time has passed*/
	private boolean gestureFailed;
	/** Seconds the touch has to be held before the gesture may be drawn*/
	private static final int WAIT_TIME = 2;
	/**
	 * Supplies the service whose state decides whether gestures are tracked and whether the user
	 * is already in edit or QA mode; it is also handed to the login dialog's listener.
	 */
	private ArtisanBoundActivity bound;
	/** The allowable movement tolerence around a starting point*/	
	private final static int ALLOWABLE_MOVEMENT = 10;
	/**
	 * Null until the first tracked gesture. A new Timer is made for each gesture because reset()
	 * cancels it, and a cancelled java.util.Timer cannot schedule again.
	 */
	private Timer displayTimer;
	/**
	 * Set to true only by holdTimeoutReached; onGestureEnded matches the shape only while it is
	 * true.
	 */
	private boolean waitedTimeframe;
	/**
	 * First recorded point of the current gesture, the reference point for the movement tolerance.
	 */
	private Point beginLocation;
	private Point movedLocation;
	/**
	 * Shared preferences key read to prefill the user name field.
	 */
	public static final String ARloginUsername = "ARloginUsername";
	/** Keeps track of all points between onGestureStarted() and onGestureEnded()*/
	private ArrayList<Point> points;
	
	public ArtisanGestureListener(ArtisanBoundActivity bound)
	{
		displayTimer = null;
		waitedTimeframe = false;
		this.bound = bound;
	}

	/**
	 * Cancels any pending hold timer, so an interrupted hold never reaches holdTimeoutReached, and
	 * clears both flags; points is left as it is.
	 */
	public void reset(){
		if(displayTimer != null){
			displayTimer.cancel();
		}
		gestureFailed = false;
		waitedTimeframe = false;
	}

	/**
	 * Logged in means the service state reports either edit mode or QA mode.
	 */
	private boolean isLoggedIn()
	{
		return bound.getArtisanService().getState().isEditMode() || bound.getArtisanService().getState().isQaMode();
	}

	/**
	 * Runs on the main thread once the hold timer fires. When the user is already logged in it
	 * returns without setting waitedTimeframe, so the stroke that follows is never matched and no
	 * dialog opens.
	 */
	public void holdTimeoutReached(Context c) {
		if(isLoggedIn()) return;
		waitedTimeframe = true;
		Toast toast = Toast.makeText(c, "Artisan", Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP | Gravity.LEFT, 0, 0);
		toast.show();
	}

	/** Hook for hiding the touch visual; currently does nothing.*/	
	public void hideArtisanTouchVisual(){
		return;
	}

	public void onGesture(GestureOverlayView overlay, MotionEvent event) {
		addPoints(event);
		// points is null when onGestureStarted declined to track, so untracked touches skip the
		// check.
		if(points != null){
			int index = points.size() - 1;
			movedLocation = points.get(index);
			double deltaX = Math.abs(movedLocation.getX() - beginLocation.getX());
			double deltaY = Math.abs(movedLocation.getY() - beginLocation.getY());

			// Tolerance is checked per axis, not as a distance: from (100,100) to (108,112) deltaX
			// is 8 but deltaY is 12, beyond 10, so the hold fails if the timer has not fired yet.
			boolean movedWithinTolerance = deltaX <= ALLOWABLE_MOVEMENT && deltaY <= ALLOWABLE_MOVEMENT;

			// Once the hold has completed, movement is free, because that is when the shape is
			// drawn.
			if(!waitedTimeframe && !movedWithinTolerance){
				gestureFailed = true;
				// Cancelling the timer here keeps waitedTimeframe false for the rest of this
				// touch, so onGestureEnded skips matching.
				reset();
			}
		}
	}

	public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
		points = null;
		hideArtisanTouchVisual();
		reset();
	}

	public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
		hideArtisanTouchVisual();
		// The lift position is added only on this path, so the matcher sees the stroke through to
		// its end.
		if(waitedTimeframe && !gestureFailed) {			
			addPoints(event);
			ArtisanPatternMatcher patternMatcher = new ArtisanPatternMatcher();
			if(patternMatcher.doTheseMatch(points)){
				ArtisanDebug.d("","Detected Artisan Gesture. Will show Artisan Dialog");
				showDialogBox(overlay.getContext());
			}
			patternMatcher = null;
		}
		// With points null, addPoints records nothing until the next tracked onGestureStarted.
		points = null;
		reset();
	}

	public void onGestureStarted(final GestureOverlayView view, MotionEvent event) {
		ArtisanState state = bound.getArtisanService().getState();

		// only begin keeping track of points if not in edit mode AND 
		// we should be tracking artisan gestures.
		if(state.isEditMode() || !state.shouldAddArtisanGesture()) return;
		
		points = new ArrayList<Point>();
		
		addPoints(event);
		// Cancels a timer left over from an earlier touch and clears the flags before the new hold
		// starts.
		reset();
		waitedTimeframe = false;

		beginLocation = points.get(0);		

		displayTimer = new Timer();
		displayTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// A TimerTask runs on the Timer's background thread, so the toast and view access
				// are posted to the main looper.
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {

						holdTimeoutReached(view.getContext());
					}
				});
			}
		}, WAIT_TIME * ArtisanConstants.ONE_SECOND);
	}

	private void addPoints(MotionEvent event)
	{
		// Does nothing while no gesture is being tracked.
		if(points == null) return;
		Point p = new Point(event.getX(), event.getY());
		points.add(p);
	}
	
	/**
	 * Builds a vertical layout holding a user name field, prefilled from preferences, and a masked
	 * password field. Ok hands both fields to LoginListener; Cancel only dismisses the dialog.
	 */
	public void showDialogBox(Context activityContext){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activityContext);
		LinearLayout layout = new LinearLayout(activityContext);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.VERTICAL);

		EditText userNameEditText = createUserNameField(activityContext);
		userNameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		EditText passwordEditText = createPasswordField(activityContext);
		passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		layout.addView(userNameEditText);
		layout.addView(passwordEditText);

		alertDialogBuilder.setView(layout);    
		alertDialogBuilder.setTitle("Artisan Login");
		alertDialogBuilder.setPositiveButton("Ok",  new LoginListener(bound, activityContext, userNameEditText, passwordEditText)); 
		alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.dismiss();
			}
		});

		alertDialogBuilder.show();
	}

	private EditText createUserNameField(Context activityContext){
		EditText userName = new EditText(activityContext);
		userName.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		userName.setSingleLine(true);
		userName.setHint("User name");				

		// Falls back to an empty string when no user name has been saved under ARloginUsername.
		String savedUsername = PreferenceManager.getDefaultSharedPreferences(activityContext)
				.getString(ARloginUsername, "");
		userName.setText(savedUsername);
		return userName;
	}

	private EditText createPasswordField(Context activityContext){
		EditText password = new EditText(activityContext);
		password.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		password.setSingleLine(true);
		password.setHint("Password");
		return password;
	}

}
