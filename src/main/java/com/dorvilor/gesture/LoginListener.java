/*
 * Handles the OK button of a login dialog by reading the user name and password from two text
 * fields, showing a progress dialog and passing the credentials to AuthUtils with a completion
 * callback. The callback first saves the user name to the default shared preferences, then closes
 * the progress and login dialogs. On an HTTP 200 response it asks the bound service to upload a
 * screenshot and fetch a playlist; otherwise it shows an error dialog whose "Try Again" button
 * reopens the login dialog.
 */
package com.dorvilor.gesture;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.EditText;

import com.dorvilor.authentication.AuthUtils;
import com.dorvilor.services.ArtisanBoundActivity;
import com.dorvilor.utils.ArtisanDebug;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * handles the ok button on the login dialog
 *
 */
public class LoginListener implements DialogInterface.OnClickListener {

	private Context activityContext;
	private EditText userNameEditText;
	private EditText passwordEditText;
	private ProgressDialog progressDialog;
	private ArtisanBoundActivity bound;

	public LoginListener(ArtisanBoundActivity bound, Context activityContext,
			EditText userNameEditText, EditText passwordEditText) {		
		this.bound = bound;
		this.activityContext = activityContext;
		this.userNameEditText = userNameEditText;
		this.passwordEditText = passwordEditText;

		// Built once per listener, so every click shows and cancels this same instance.
		progressDialog = createProgressDialog(activityContext);

	}

	private ProgressDialog createProgressDialog(Context activityContext) {
		ProgressDialog p = new ProgressDialog(activityContext);
		p.setMessage("Loading...");
		return p;
	}
	
	/**
	 * called when the OK button is clicked on the login dialog
	 */
	public void onClick(final DialogInterface dialogInterface, int which) {

		
		// Shown before the request starts and cancelled only inside the completion callback.
		progressDialog.show();
		final String userName = userNameEditText.getText().toString();
		final String password = passwordEditText.getText().toString();

		AuthUtils authUtils = new AuthUtils();
		authUtils.authenticateWith(userName, password, bound, new AuthUtils.ARAuthUtilsAuthenticationCompletedHandler(){

			@Override
			public void authenticationCompleted(JSONObject returnObject, HttpResponse response){
				 SharedPreferences prefs =
				 PreferenceManager.getDefaultSharedPreferences(activityContext );
				 final SharedPreferences.Editor editor = prefs.edit(); 
				 // Saved before the outcome is checked, so a failed attempt also overwrites the
				 // stored user name.
				 editor.putString( "ARloginUsername" , userName); 
				 editor.commit();
				 		
				 // An IllegalArgumentException from either close call is ignored, so
				 // handleLoginResponse still runs.
				 try {
					 progressDialog.cancel();
					 dialogInterface.dismiss();
				 } catch (IllegalArgumentException e) {
					 // do nothing
				 }
				 handleLoginResponse(returnObject, response);	
			}
			
			
			private void handleLoginResponse(JSONObject returnObject, HttpResponse response) {
				

				// Only status 200 counts as success; a 201, a 401 or a null response all take the
				// error branch.
				if (loginSucceeded(response)) {
					ArtisanDebug
							.d("", "Artisan Authentication success");
					
					// fetch users aws upload url and upload the screenshot
					bound.getArtisanService().getCanvasManager().uploadScreenShotWaitForAwsUrl();
					
					bound.getArtisanService().getPlaylistManager().fetchEverybodyPlaylist();

					
				} else {
					ArtisanDebug.e("",
							"Artisan Authentication failed");

					// Prefers the server's "message" field: {"message":"Bad password"} gives
					// "Unable to sign you in: Bad password". A null object or a missing field
					// leaves null and falls back to the generic text.
					String errorMessage = null;
					
					if (returnObject != null) {

						try {
							errorMessage = String.format(
									"Unable to sign you in: %s", 
									returnObject.getString("message"));
						} catch (JSONException e) {
							errorMessage = null;
						}
					}

					if (errorMessage == null) {
						errorMessage = "There was an error logging into Artisan. Please try again.";
					}

					showErrorDialog(errorMessage);					
				}
			}

			// A null response means no status line could be read, so it is a failure.
			private boolean loginSucceeded(HttpResponse response) {
				if (response == null) {
					return false;
				} else {
					int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode == HttpStatus.SC_OK) {
						return true;
					} else {
						return false;
					}
				}
			}
			
			private void showErrorDialog(String errorMessage) {
				AlertDialog.Builder errordialogbox = new AlertDialog.Builder(
						activityContext);

				errordialogbox.setTitle("Error");
				errordialogbox.setMessage(errorMessage);
				errordialogbox.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

				errordialogbox.setNeutralButton("Try Again",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// Builds a new ArtisanGestureListener on the same bound activity
								// to show the login dialog again.
								new ArtisanGestureListener(bound).showDialogBox(activityContext);
							}
						});
				
				try {
					errordialogbox.show();
				} catch (WindowManager.BadTokenException e) {
					// Don't display dialogs if the activity is not active.
				}

			}
		});
		

	}

}
