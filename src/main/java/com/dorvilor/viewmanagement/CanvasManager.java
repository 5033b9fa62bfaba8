/*
 * Declares the operations one object offers for a canvas editing session: the draft being edited,
 * view metadata, screenshot, draft and screen definition uploads, reverse-engineering an
 * activity's views, receiving intents and turning sleep on or off.
 */
package com.dorvilor.viewmanagement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.dorvilor.reverseengineering.models.ReverseEngineeredView;
import com.dorvilor.reverseengineering.models.ViewMetaData;

import java.io.IOException;

public interface CanvasManager {

    String getCurrentlyEditingDraftId();

    void setCurrentlyEditingDraftId(String draftId);

    void populateMetadataHierarchy();

    void uploadScreenShotWaitForAwsUrl();

    void uploadScreenShot();

    void sendScreenDefinitionUpdate();

    void uploadDraft(String draftId);

    /**
     * Callers must handle the IOException.
     */
    ReverseEngineeredView reverseEngineerViews(Activity activity) throws IOException;

    void onReceive(Context context, Intent intent);

    ViewMetaData getViewMetadataForView(View view);

    void turnOnSleep();

    void turnOffSleep();
}
