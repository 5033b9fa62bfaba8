/*
 * Copies the canvas's state fields from the message data into the service state, each only when
 * its key is present, and then uploads a screenshot. Keys are handled independently, so a message
 * may update any subset of them.
 */
package com.dorvilor.messages.commands;

import com.dorvilor.messages.ArtisanMessage;
import com.dorvilor.messages.BaseExecutor;
import com.dorvilor.utils.ArtisanDebug;

import java.net.MalformedURLException;
import java.net.URL;

public class SetStateARImpl extends BaseExecutor {

	public SetStateARImpl() {
	}

	public void execute(ArtisanMessage message) {
		// A malformed URL is logged and skipped, which leaves the earlier bucket URL unchanged and
		// still lets the remaining keys be applied.
		if (message.getData().get("temp_aws_url") != null) {
			try {
				URL url = new URL((String) message.getData().get("temp_aws_url"));
				getService().getState().setAwsBucketURL(url);
			} catch (MalformedURLException e) {
				ArtisanDebug.d("bad url sent form server");
			}
		}

		if (message.getData().get("selectingScreen") != null) {
			// Only a value equal to the string "1" counts as true; "0", "true" or a non-string
			// value all set false.
			boolean selecting = message.getData().get("selectingScreen").equals("1");
			getService().getState().setSelectingScreen(selecting);
		}

		if (message.getData().get("editingScreen") != null) {
			boolean editing = message.getData().get("editingScreen").equals("1");
			getService().getState().setEditingScreen(editing);
            // Entering editing mode turns sleep off on the canvas manager, and leaving it turns
            // sleep back on.
            if(editing) {
                this.getService().getCanvasManager().turnOffSleep();
            } else {
                this.getService().getCanvasManager().turnOnSleep();
            }
		}

        if (message.getData().get("canvasTargetScreen") != null) {
            String canvasTargetScreenName = (String) message.getData().get("canvasTargetScreen");
            this.getService().getState().setCanvasTargetScreenName(canvasTargetScreenName);
        }

        if (message.getData().get("canvasSelectedView") != null) {
            String canvasSelectedView = (String) message.getData().get("canvasSelectedView");
            this.getService().getState().setSelectedNameTag(canvasSelectedView);
        }

		// Runs for every message, even when none of the keys above were present.
		getService().getCanvasManager().uploadScreenShot();
	}
}
