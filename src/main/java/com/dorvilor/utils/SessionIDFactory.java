/*
 * Starts a new session by generating a random UUID string, wrapping it in a Session tied to the
 * service's context, and installing that Session on the service. It then logs the session through
 * the analytics log and reads back the database key stored for that id. The key lookup runs after
 * logARAppSession, the step the following debug line reports as inserting the session. Last, it
 * sends a foreground state-change event to the analytics manager.
 */
package com.dorvilor.utils;

import com.dorvilor.analytics.AnalyticsManagerState;
import com.dorvilor.analytics.dao.AnalyticsLogging;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.trackevent.Session;

import java.util.UUID;

public class SessionIDFactory {

    private IArtisanService artisanService;

    public SessionIDFactory(IArtisanService artisanService) {
        this.artisanService = artisanService;
    }

    public void generateNewSession() {
        final String newSessionId = generateSessionID();

        Session appSession = new Session(artisanService.getContext(), newSessionId);
        artisanService.setSession(appSession);

        ArtisanDebug.d("Generated New Session: " + artisanService.getSession());

        AnalyticsLogging logger = artisanService.getAnalyticsManager().getAnalyticsLog();
        logger.logARAppSession(appSession);
        // getSessionPrimaryKey returns a Guava Optional; when no key exists for this session id,
        // or(-1) stores -1 as the session's key.
        appSession.setSessionDBKey(artisanService.getAnalyticsManager().getAnalyticsDao().getSessionPrimaryKey(newSessionId).or(-1));

        ArtisanDebug.i("New session inserted to DB...");

        artisanService.getAnalyticsManager().sendStateChangeEvent(AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_FOREGROUND);
    }

    // Uses synchronized class lock to guard the session generation method.
    public static String generateSessionID() {
        synchronized (SessionIDFactory.class) {
            // Produces a random UUID in its 36-character hyphenated form, 8-4-4-4-12 hex digits.
            return UUID.randomUUID().toString();
        }
    }
}
