/*
 * Stores analytics sessions, events and variables in four SQLite tables and rebuilds them as
 * Session, AnalyticsEvent and AnalyticsVariable objects. Writers add a session (marking older ones
 * inactive), add events together with their variables, or add context variables for a session; an
 * event's variables are stored as context-variable rows and tied to the event through link rows in
 * ARAnalyticsVariable. Reading an event looks up its session by Session_ID and gathers both its
 * linked variables and the context variables whose SessionID equals that session's row _ID.
 * Pruning and deleteAnalytics remove event rows first, then the sessions, link rows and variable
 * rows tied to them. All methods share one database handle opened in the constructor, and the
 * writers plus the count-and-prune pair synchronize on this instance.
 */
package com.dorvilor.analytics.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.analytics.AnalyticsVariable;
import com.dorvilor.analytics.VariableScope;
import com.dorvilor.analytics.VariableSource;
import com.dorvilor.analytics.VariableType;
import com.dorvilor.trackevent.Session;
import com.dorvilor.utils.ArtisanDebug;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Provides access to the analytics SQLite database. The methods are used either for updating
 * the database or for querying it.
 */
public class AnalyticsDao extends SQLiteOpenHelper implements IAnalyticsDao {

    /**
     * Log tag used by updateARAppSession.
     */
    private static final String TAG = AnalyticsDao.class.getCanonicalName();
    /**
     * Passed to SQLiteOpenHelper; when a device holds a lower stored version, onUpgrade runs,
     * drops all four tables and recreates them empty.
     */
    private static final int DB_VERSION = 2;
    // Once the event table holds more than this many events, the oldest ones are removed.
    static final int RETAIN_THESE_MANY_EVENTS = 1024;
    private static final int REMOVE_EVENTS = 10;
    /**
     * Shared handle opened in the constructor and used by nearly every method; deleteRows
     * reassigns it from getWritableDatabase before deleting.
     */
    private SQLiteDatabase database;

    /**
     * Initialize database
     *
     * @param context
     */
    public AnalyticsDao(Context context) {
        // SQLiteOpenHelper uses the file name and version to decide whether to call onCreate (new
        // file) or onUpgrade (older version) when the database is first opened.
        super(context, "Analytics.db", null, DB_VERSION);
        // Opening the writable database here makes onCreate or onUpgrade run during construction,
        // so the tables exist before any other method touches the field.
        database = getWritableDatabase();
        ArtisanDebug.d("AnalyticsDao Initialized");
    }

    /**
     * This method clears all the analytics data that is stored in the database.
     */
    @Override
    public void clearAllData() {
        // Empties all four tables, including the ARAnalyticsVariable link table that
        // deleteAllAnalytics leaves in place.
        database.delete("ARAnalyticsContextVariable", null, null);
        database.delete("ARAppSession", null, null);
        database.delete("ARAnalyticsEvent", null, null);
        database.delete("ARAnalyticsVariable", null, null);
    }

    /**
     * Creates the database with corresponding fields
     *
     * @param database The object tha gives access to database
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        /*
         * Create context variable table
         */
        String ContextVarQuery = String
                .format("create table if not exists %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT)",
                        "ARAnalyticsContextVariable",
                        "_ID",
                        "Name",
                        "Value",
                        "Scope",
                        "SessionID",
                        "Type",
                        "Source");
        // getContextVariable matches SessionID against a session row's _ID written as text, so
        // session-scoped rows are found only when their SessionID holds that number; the rows
        // written by addARAnalyticsEvent leave SessionID unset and are reached only through the
        // link table.
        ArtisanDebug.d("", "ContextVarQuery  = " + ContextVarQuery);
        database.execSQL(ContextVarQuery);
        ArtisanDebug.i("ARAnalyticsContextVariable table created...");

        /*
         * Create session table
         */
        String sessionQuery = String.format("create table if not exists %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s Boolean, %s TEXT, %s TEXT, %s TEXT) ",
                "ARAppSession", "_ID", "Session_ID",
                "Active", "CreatedDate",
                "LatLocation",
                "LonLocation");
        // Active is stored from a Java boolean, so ContentValues writes 1 or 0; deleteSessions
        // matches 0 to find inactive sessions, and CreatedDate is parsed back with Long.valueOf on
        // every read.
        database.execSQL(sessionQuery);
        ArtisanDebug.i("ARAppSession table created...");

        /*
         * Create event table
         */
        String eventQuery = String.format("create table if not exists %s (%s INTEGER  PRIMARY KEY AUTOINCREMENT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT ) ",
                "ARAnalyticsEvent", "_ID",
                "Session_ID", "TimeStamp",
                "Screen", "Event",
                "EventType",
                "ViewType", "Value",
                "Location", "Submitted",
                "Type", "VersionNumber");
        // AUTOINCREMENT never reuses an _ID, so ascending _ID is insertion order;
        // retainRestOfEvents relies on this to find the oldest events, and addARAnalyticsEvent
        // takes the last _ID read back as the event it just inserted.
        database.execSQL(eventQuery);
        ArtisanDebug.i("ARAnalyticsEvent table created...");

        /**
         * Create variable table
         */
        String variableQuery = String.format("create table if not exists %s( %s INTEGER  PRIMARY KEY AUTOINCREMENT, %s TEXT, %s TEXT) ",
                "ARAnalyticsVariable", "_ID",
                "Event_ID", "Variable_ID");
        // Link table with one row per variable attached to an event: Event_ID holds an event _ID
        // and Variable_ID holds an ARAnalyticsContextVariable _ID.
        database.execSQL(variableQuery);
        ArtisanDebug.i("ARAnalyticsVariable table created...");
    }

    /**
     * Upgrade the database from older to new version
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ArtisanDebug.d("", "Upgrading database from " + oldVersion
                + " to " + newVersion);
        // The upgrade drops every table and rebuilds it with onCreate, so all stored sessions,
        // events and variables are discarded whatever the old version was.
        db.execSQL("DROP TABLE IF EXISTS ARAppSession");
        db.execSQL("DROP TABLE IF EXISTS ARAnalyticsEvent");
        db.execSQL("DROP TABLE IF EXISTS ARAnalyticsVariable");
        db.execSQL("DROP TABLE IF EXISTS ARAnalyticsContextVariable");
        onCreate(db);
    }

    /**
     * Check if event count crosses the limit. If it does, deletes the 10 oldest events.
     *
     * @return true if delete operation is completed otherwise false
     */
    @Override
    public synchronized boolean deleteAnalyticsEvents() {
        // Synchronized so that no other synchronized writer can add events between the count and
        // the delete.
        boolean retVal = false;
        int eventsCount = countAnalyticsEvent();
        // The limit is strict: with 1024 events nothing happens and false is returned; with 1025
        // the ten oldest go, leaving 1015. Only one batch of ten is removed per call, so a table
        // holding 1100 events is still over the limit afterwards.
        if (eventsCount > RETAIN_THESE_MANY_EVENTS) {
            removeEventsFromTable();
            retVal = true;
        }

        return retVal;
    }

    /**
     * Removes 10 events and the inactive sessions left without events
     */
    private void removeEventsFromTable() {
        // Session ids are read before the delete because once the event rows are gone their
        // Session_ID values can no longer be found.
        Set<String> sessions = getSessionIds();
        retainRestOfEvents();
        // Runs after the delete so that the per-session event count in deleteSessions already
        // excludes the removed events.
        deleteSessions(sessions);
    }

    /**
     * Delete the inactive sessions of the set that no longer have any event
     *
     * @param sessionIds
     */
    private void deleteSessions(Set<String> sessionIds) {
        // Each session is removed only if no event row still names it and its Active flag is 0, so
        // the current active session survives even when it has no events left.
        Iterator<String> iterSessions = sessionIds.iterator();
        while (iterSessions.hasNext()) {
            String sessionId = iterSessions.next();
            String query = "select _ID from ARAnalyticsEvent where Session_ID = ?";
            Cursor cursor = database.rawQuery(query,
                    new String[]{sessionId});
            if (cursor != null) {
                int count = cursor.getCount();
                if (count == 0) {
                    // safe side double check that
                    // no other event exists with this session Id
                    String delSessionQuery = "delete from ARAppSession where Session_ID = ? AND Active = ?";
                    // The argument "0" matches the 0 that addARAppSession writes when it marks a
                    // session inactive.
                    database.execSQL(delSessionQuery,
                            new String[]{sessionId, "0"});
                    ArtisanDebug.i("Deleted session id: " + sessionId + " from the DB");
                }
                cursor.close();
            }
        }
    }

    /**
     * Delete 10 events from event table ( removes the event that is older then the others in the
     * table )
     */
    private void retainRestOfEvents() {
        // The subquery selects the ten smallest _IDs, which are the earliest inserted events; for
        // example, with ids 5 to 1030 it deletes ids 5 to 14. With fewer than ten rows every event
        // is deleted.
        String query = "delete from ARAnalyticsEvent  where  _ID  in (select _ID from ARAnalyticsEvent order by _ID LIMIT 10)";
        ArtisanDebug.d("", "query " + query);
        database.execSQL(query);
        ArtisanDebug.d("", "$#$ Deleted 10 events");
    }

    /**
     * Get the session Ids of the first 10 events as a sorted set
     *
     * @return set sessions Ids
     */
    private Set<String> getSessionIds() {
        // A TreeSet keeps each session id once, so ten events from a single session produce one
        // entry and one check in deleteSessions.
        Set<String> sessions = new TreeSet<String>();
        Cursor cursor = database
                .rawQuery("select  Session_ID  from ARAnalyticsEvent LIMIT 10", null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    String session = cursor.getString(cursor
                            .getColumnIndex("Session_ID"));
                    sessions.add(session);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        return sessions;
    }

    /**
     * Delete all the records from AnalyticsEvents, Session and Context Variable Table.
     *
     * @return boolean
     */
    @Override
    public boolean deleteAllAnalytics() {
        // Unlike clearAllData, the ARAnalyticsVariable link rows stay; the method always returns
        // true.
        boolean retVal = false;
        database.delete("ARAppSession", null, null);
        database.delete("ARAnalyticsEvent", null, null);
        database.delete("ARAnalyticsContextVariable", null, null);
        retVal = true;
        ArtisanDebug.d("","TABLES CLEARED");
        return retVal;
    }
    /**
     * @return a variable holding all stored sessions
     */
    @Override
    public AnalyticsVariable getARAnalyticsContextVariable() {
        // The wrapped list is null when the session table is empty, because getALLARAppSession
        // returns null rather than an empty list.
        AnalyticsVariable con = new AnalyticsVariable();
        con.setSessions(getALLARAppSession());
        return con;
    }

    /**
     * @return List<Session>, or null if there are no sessions
     */
    @Override
    public List<Session> getALLARAppSession() {
        // Stays null unless at least one row exists, so callers must check for null before
        // iterating.
        List<Session> lstsAppSession = null;
        Session appSession = null;
        String query = "SELECT Session_ID,CreatedDate,LatLocation,LonLocation from ARAppSession";
        ArtisanDebug.d("","Query "+query);
        Cursor cursor = database.rawQuery(query, null);
        if (null != cursor && cursor.getCount() > 0) {
            cursor.moveToFirst();
            ArtisanDebug.d("","curspr size "+cursor.getCount());
            lstsAppSession = new ArrayList<Session>();
            while (!cursor.isAfterLast()) {
                ArtisanDebug.d("","inside loop");
                appSession = new Session();
                String sessionId = cursor.getString(cursor
                        .getColumnIndex("Session_ID"));
                String createDate = cursor
                        .getString(cursor.getColumnIndex("CreatedDate"));

                appSession.setSessionId(sessionId);
                // Long.valueOf throws NumberFormatException if CreatedDate is null or not a
                // number, which ends the whole read.
                appSession.setCreatedDate(Long.valueOf((createDate)));

                lstsAppSession.add(appSession);
                ArtisanDebug.d("","lstsAppSession size insdie loop "+lstsAppSession.size());
                cursor.moveToNext();
            }
        }
        if (null != cursor) {
            cursor.close();
        }
        return lstsAppSession;
    }

    /**
     * Get the count of all the analytics events
     *
     * @returns integer events count
     */
    @Override
    public synchronized int countAnalyticsEvent() {
        int retVal = 0;
        // Counts by loading every event row into a cursor and reading getCount, so the cost grows
        // with the table size.
        Cursor cursor = database.rawQuery(
                "select * from ARAnalyticsEvent", null);
        if (cursor != null) {
            retVal = cursor.getCount();
            cursor.close();
        }
        return retVal;
    }


    /**
     * Reads only the cursor's current row and never moves it, so the caller positions and advances
     * the cursor. Columns map as Screen to category, Event to action, EventType to controlEvent,
     * ViewType to control and Value to label.
     */
    private AnalyticsEvent buildEvent(Cursor cursor) {
        AnalyticsEvent event = new AnalyticsEvent();
        String eventId = cursor.getString(cursor
                .getColumnIndex("_ID"));
        String session = cursor.getString(cursor
                .getColumnIndex("Session_ID"));
        String timestamp = cursor.getString(cursor
                .getColumnIndex("TimeStamp"));
        String activityName = cursor.getString(cursor
                .getColumnIndex("Screen"));
        String eventName = cursor.getString(cursor
                .getColumnIndex("Event"));
        String eventType = cursor.getString(cursor
                .getColumnIndex("EventType"));
        String viewType = cursor.getString(cursor
                .getColumnIndex("ViewType"));
        String value = cursor.getString(cursor
                .getColumnIndex("Value"));
        String type = cursor.getString(cursor
                .getColumnIndex("Type"));
        String location = cursor.getString(cursor
                .getColumnIndex("Location"));
        event.setId(eventId);
        // get session object from session Id
        event.setSession(getARAppSession(session));
        event.setTimeStamp(Long.valueOf((timestamp)));
        event.setCategory(activityName);
        event.setAction(eventName);
        event.setControlEvent(eventType);
        event.setControl(viewType);
        event.setLabel(value);
        event.setType(type);
        event.setLocation(location);
        return event;
    }

    /**
     * Get all the stored ARAnalyticsEvent from database
     *
     * @return
     */
    @Override
    public List<AnalyticsEvent> getALLAnalyticsEvent() {
        // Each returned event carries its own linked variables plus its session's context
        // variables, at the cost of several extra queries per event.
        Cursor cursor = database
                .rawQuery(
                        "select * from ARAnalyticsEvent order by TimeStamp asc ",
                        null);

        // Returns an empty list, never null, when no events are stored.
        List<AnalyticsEvent> events = new ArrayList<AnalyticsEvent>();
        if (null != cursor && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                AnalyticsEvent event = buildEvent(cursor);
                // analytics variable
                event.getAnalyticsVariables().addAll(
                        getAllAnalyticsVariables(event));
                events.add(event);
                cursor.moveToNext();
            }
        }

        if (null != cursor) {
            cursor.close();
        }
        return events;
    }

    /**
     * Merges the variables linked to this event with the context variables of its session; with a
     * null session only the linked ones are returned and a warning is logged. An empty Session
     * whose id is null adds nothing, since getSessionPrimaryKey returns absent for a null id.
     */
    @Override
    public List<AnalyticsVariable> getAllAnalyticsVariables(AnalyticsEvent event) {
        List<AnalyticsVariable> analyticsVariables = getAnalyticsVariables(event);
        if (event.getSession() == null) {
            String errorMsg = "Session was null for analytics event -- did you call setExperimentViewedForExperiment() before Artisan was initialized? Printing event at the DEBUG level:";
            ArtisanDebug.w(errorMsg);
            ArtisanDebug.d(String.format("Null session for analytics event: %s", event));
        } else {
            analyticsVariables.addAll(getContextVariable(event
                    .getSession().getSessionId()));
        }

        return analyticsVariables;
    }

    /**
     * Looks up the session row's _ID first because context rows store that key in SessionID; for
     * example, session "abc" in row _ID 7 is matched with SessionID = '7'. An unknown session
     * gives an empty list.
     */
    private List<AnalyticsVariable> getContextVariable(String sessionId) {
        List<AnalyticsVariable> analyticsVariables = new ArrayList<AnalyticsVariable>();
        Optional<Integer> sessionID_PrimaryKey = getSessionPrimaryKey(sessionId);
        if (!sessionID_PrimaryKey.isPresent()) {
            return analyticsVariables;
        }

        String query = "select Name, Value, Scope, Type, Source from ARAnalyticsContextVariable where SessionID = ?";

        Cursor cursor = database.rawQuery(query, new String[]{
                sessionID_PrimaryKey.get().toString()});

        if (null != cursor && cursor.getCount() > 0) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                String varName = cursor.getString(cursor
                        .getColumnIndex("Name"));
                String varValue = cursor.getString(cursor
                        .getColumnIndex("Value"));
                String varScope = cursor.getString(cursor
                        .getColumnIndex("Scope"));
                String varType = cursor.getString(cursor
                        .getColumnIndex("Type"));
                String varSource = cursor.getString(cursor
                        .getColumnIndex("Source"));
                // Type and Source are stored lowercased, so uppercasing restores the enum constant
                // names; valueOf throws IllegalArgumentException for text that matches no
                // constant, and a null column makes toUpperCase throw.
                AnalyticsVariable variable = new AnalyticsVariable(varName,
                        varValue, VariableScope.valueOf(varScope.toUpperCase()),
                        VariableType.valueOf(varType.toUpperCase()),
                        VariableSource.valueOf(varSource.toUpperCase()));
                analyticsVariables.add(variable);

                cursor.moveToNext();
            }
        }
        if (null != cursor) {
            cursor.close();
        }
        return analyticsVariables;
    }

    /**
     * Two queries: the first collects Variable_IDs from the link table for this event's _ID, the
     * second loads those context-variable rows with one IN list. Returns an empty list when the
     * event has no links.
     */
    private List<AnalyticsVariable> getAnalyticsVariables(AnalyticsEvent event) {
        String variableQuery = "select * from ARAnalyticsVariable where Event_ID = " +
                event.getId();
        List<AnalyticsVariable> analyticsVariables = new ArrayList<AnalyticsVariable>();
        List<String> varIds = null;
        Cursor varIdsCursor = database.rawQuery(variableQuery, null);
        if (null != varIdsCursor && varIdsCursor.getCount() > 0) {
            varIds = new ArrayList<String>();
            varIdsCursor.moveToFirst();

            while (!varIdsCursor.isAfterLast()) {

                String varId = varIdsCursor.getString(varIdsCursor
                        .getColumnIndex("Variable_ID"));
                varIds.add(varId);
                varIdsCursor.moveToNext();
            }
        }
        if (null != varIdsCursor) {
            varIdsCursor.close();
        }

        // The second query runs only when at least one link was found.
        if (varIds != null && varIds.size() > 0) {
            String params = getParams(varIds);
            String varQuery = "select * from ARAnalyticsContextVariable where _ID in (" +
                    params + ")";
            Cursor varCursor = database.rawQuery(varQuery, null);
            if (null != varCursor && varCursor.getCount() > 0) {
                varCursor.moveToFirst();
                while (!varCursor.isAfterLast()) {
                    String varName = varCursor.getString(varCursor
                            .getColumnIndex("Name"));
                    String varValue = varCursor.getString(varCursor
                            .getColumnIndex("Value"));
                    // Scope is written with toString and not lowercased, but it is uppercased here
                    // as well, so either case is accepted.
                    String varScope = varCursor.getString(varCursor
                            .getColumnIndex("Scope"))
                            .toUpperCase();
                    String varType = varCursor.getString(varCursor
                            .getColumnIndex("Type"))
                            .toUpperCase();
                    String varSource = varCursor.getString(varCursor
                            .getColumnIndex("Source"))
                            .toUpperCase();

                    AnalyticsVariable variable = new AnalyticsVariable(varName,
                            varValue, VariableScope.valueOf(varScope),
                            VariableType.valueOf(varType),
                            VariableSource.valueOf(varSource));
                    analyticsVariables.add(variable);

                    varCursor.moveToNext();
                }
            }
            if (null != varCursor) {
                varCursor.close();
            }
        }
        return analyticsVariables;
    }

    /**
     * Joins ids with commas for an SQL IN list; for example, ["3", "4", "9"] gives "3,4,9" and an
     * empty list gives "".
     */
    private String getParams(List<String> ids) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < ids.size(); i++) {

            if (i == ids.size() - 1) {
                sb.append(ids.get(i));
            } else {

                sb.append(ids.get(i) + ",");
            }
        }
        return sb.toString();
    }

    /**
     * Get all the stored ARAnalyticsEvent of the given session from database
     *
     * @return the events, or null if there are none
     */
    @Override
    public List<AnalyticsEvent> getAllARAnalyticsEvent(Session appSession) {
        // Unlike getALLAnalyticsEvent, each event here gets the passed session object, with no id
        // and no variables set; the result is null, not empty, when the session has no events.
        Cursor cursor = database.rawQuery(
                "select * from ARAnalyticsEvent where Session_ID = ?", new String[] { appSession
                        .getSessionId() });

        List<AnalyticsEvent> lists = null;
        AnalyticsEvent arEvent = null;
        if (null != cursor && cursor.getCount() > 0) {
            lists = new ArrayList<AnalyticsEvent>();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                arEvent = new AnalyticsEvent();

                arEvent.setSession(appSession);
                String timestamp = cursor.getString(cursor
                        .getColumnIndex("TimeStamp"));
                String activityName = cursor.getString(cursor
                        .getColumnIndex("Screen"));
                String eventName = cursor.getString(cursor
                        .getColumnIndex("Event"));
                String eventType = cursor.getString(cursor
                        .getColumnIndex("EventType"));
                String viewType = cursor.getString(cursor
                        .getColumnIndex("ViewType"));
                String value = cursor.getString(cursor
                        .getColumnIndex("Value"));
                String type = cursor.getString(cursor
                        .getColumnIndex("Type"));
                String location = cursor.getString(cursor
                        .getColumnIndex("Location"));
                arEvent.setTimeStamp(Long.valueOf((timestamp)));
                arEvent.setCategory(activityName);
                arEvent.setAction(eventName);
                arEvent.setControlEvent(eventType);
                arEvent.setControl(viewType);
                arEvent.setLabel(value);
                arEvent.setType(type);
                arEvent.setLocation(location);
                lists.add(arEvent);
                cursor.moveToNext();
            }
        }
        if (null != cursor) {
            cursor.close();
        }

        return lists;
    }

    @Override
    public List<AnalyticsVariable> getAllARAnalyticsContextVariable() {
        List<AnalyticsVariable> contextVariables = new ArrayList<AnalyticsVariable>();
        // Only rows whose Scope text is exactly SESSION match, since the comparison is
        // case-sensitive and Scope is stored from toString without changing case.
        Cursor cursor = database.rawQuery("select * from ARAnalyticsContextVariable where Scope = 'SESSION'", null);
        if (null != cursor && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                String name = cursor.getString(cursor
                        .getColumnIndex("Name"));
                String value = cursor.getString(cursor
                        .getColumnIndex("Value"));
                String scopeStr = cursor
                        .getString(cursor
                                .getColumnIndex("Scope"))
                        .toUpperCase();
                String typeStr = cursor
                        .getString(cursor
                                .getColumnIndex("Type"))
                        .toUpperCase();
                String sourceStr = cursor
                        .getString(cursor
                                .getColumnIndex("Source"))
                        .toUpperCase();
                VariableScope scope = VariableScope.valueOf(scopeStr);
                VariableType type = VariableType.valueOf(typeStr);
                VariableSource source = VariableSource.valueOf(sourceStr);

                AnalyticsVariable conVar = new AnalyticsVariable(name, value,
                        scope, type, source);
                contextVariables.add(conVar);
                cursor.moveToNext();
            }
        }
        if (null != cursor) {
            cursor.close();
        }
        return contextVariables;
    }

    /**
     * Get the session with the given session id from database. Returns an empty session for a
     * null id and null if no session matches.
     *
     * @return
     */
    private Session getARAppSession(String sessionID) {
        // When several rows share the session id, the loop keeps overwriting appSession, so the
        // last row wins.
        Session appSession = null;
        if (sessionID == null) {
            return new Session();
        }

        Cursor cursor = database.rawQuery("select * from ARAppSession where Session_ID = ?",
                new String[] { sessionID });

        if (null != cursor && cursor.getCount() > 0) {

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                appSession = new Session();
                String sessionId = cursor.getString(cursor
                        .getColumnIndex("Session_ID"));
                String createDate = cursor
                        .getString(cursor
                                .getColumnIndex("CreatedDate"));
                appSession.setSessionId(sessionId);
                appSession.setCreatedDate(Long.valueOf(createDate));
                cursor.moveToNext();
            }
        }
        if (null != cursor) {
            cursor.close();
        }
        return appSession;
    }

    /**
     * Marks all previous sessions inactive and inserts the new active session
     */
    @Override
    public void addARAppSession(Session session) {
        // Shares the instance lock with the other writers, so no event or variable insert can run
        // between the reset and the insert.
        synchronized (this) {
            // reset previous active sessions
            ContentValues updateActiveColumn = new ContentValues();
            // With no where clause every existing session is marked inactive, so after the insert
            // the new row is the only active one among rows written here.
            updateActiveColumn.put("Active", false);
            database.update("ARAppSession", updateActiveColumn, null,
                    null);

            // insert new session in session table
            ContentValues cv = new ContentValues();
            // LatLocation and LonLocation are left unset for the new session row.
            cv.put("Session_ID", session.getSessionId());
            cv.put("CreatedDate",
                    session.getCreatedDate());
            cv.put("Active", true);
            database.insert("ARAppSession", null, cv);
        }
    }

    /**
     * Update the session row matching the session id
     *
     * @param session
     */
    @Override
    public void updateARAppSession(Session session) {
        synchronized (this) {
            ContentValues cv = new ContentValues();
            cv.put("CreatedDate", session.getCreatedDate());
            SQLiteDatabase sd = getWritableDatabase();

            // Only CreatedDate changes; result is the number of rows updated, 0 when no row has
            // this Session_ID.
            int result = sd.update("ARAppSession", cv,
                    "Session_ID = ?",
                    new String[] { session.getSessionId() });
            ArtisanDebug.d(TAG, "Updated session " + result);
        }

    }

    /**
     * Adds event to database with session, event and variable
     *
     * @param event
     */
    @Override
    public void addARAnalyticsEvent(AnalyticsEvent event) {
        // Holding the lock across the whole method matters because the new event and variable _IDs
        // are found afterwards by reading the last rows; an interleaved insert from another
        // synchronized writer would shift them.
        synchronized (this) {
            // Add Event
            ContentValues cv = new ContentValues();
            // The event must have a session here; a null session throws before anything is
            // inserted.
            cv.put("Session_ID", event.getSession()
                    .getSessionId());
            cv.put("TimeStamp", event.getTimeStamp());
            cv.put("Screen", event.getCategory());
            cv.put("Event", event.getAction());
            cv.put("EventType", event.getControlEvent());
            cv.put("ViewType", event.getControl());
            cv.put("Value", event.getLabel());
            cv.put("Type", event.getType());
            cv.put("Location", event.getLocation());
            database.insert("ARAnalyticsEvent", null, cv);

            // Remains empty if the event table reads back no rows, in which case link rows are
            // written with an empty Event_ID.
            String eventId = "";
            // get last event inserted
            Cursor cursor = database.rawQuery(
                    "select _ID from ARAnalyticsEvent", null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // The last row of this unordered select is taken to be the event inserted just
                    // above.
                    cursor.moveToLast();
                    eventId = cursor.getString(cursor
                            .getColumnIndex("_ID"));
                }
                cursor.close();
            }

            cursor = null;
            // insert variable
            List<AnalyticsVariable> vars = event
                    .getAnalyticsVariables();
            if (vars != null) {
                for (AnalyticsVariable var : vars) {
                    ContentValues cvar = new ContentValues();
                    cvar.put("Name", var.getName());
                    cvar.put("Value", var.getValue());
                    // Type and Source are lowercased on write and uppercased again by the readers;
                    // SessionID is not set, so these rows are found only through the link rows
                    // written below.
                    cvar.put("Scope", var.getScope().toString());
                    cvar.put("Type", var.getType().toString()
                            .toLowerCase());
                    cvar.put("Source", var.getSource()
                            .toString().toLowerCase());
                    database.insert("ARAnalyticsContextVariable", null,
                            cvar);
                }
            }
            // ids of the context variables inserted last
            String lastVariableQuery = "select _ID from ARAnalyticsContextVariable";
            // Number of variables just inserted, used to find their rows at the end of the
            // context-variable table; 0 when the event has no variable list.
            int size = 0;
            if (vars != null) {
                size = vars.size();
            }
            List<String> variableIds = new ArrayList<String>();
            cursor = database.rawQuery(lastVariableQuery, null);
            if (cursor != null) {
                // The last size rows are taken as the ones just inserted. For example, with 20 rows
                // and 3 variables, reading starts at position 17 and collects positions 17, 18 and
                // 19.
                if (cursor.getCount() > 0) {
                    // With no variables, pos equals the row count, moveToPosition leaves the
                    // cursor after the last row and the loop adds no ids.
                    int pos = cursor.getCount() - size;
                    cursor.moveToPosition(pos);

                    while (!cursor.isAfterLast()) {
                        variableIds.add(cursor.getString(cursor
                                .getColumnIndex("_ID")));
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
            // insert into variables table
            ContentValues cVariables = new ContentValues();
            // Writes one link row per variable, all pointing at the same event _ID.
            for (String variableId : variableIds) {
                cVariables.put("Event_ID", eventId);
                cVariables.put("Variable_ID", variableId);
                database.insert("ARAnalyticsVariable", null,
                        cVariables);
            }
        }
    }

    /**
     * Unlike the inserts in addARAnalyticsEvent, this one fills SessionID, which
     * getContextVariable later matches against a session row's _ID. It takes no lock, so the
     * public callers wrap it in synchronized blocks.
     */
    private void insertContextVariable(AnalyticsVariable var, String sessionId) {
        ContentValues cv = new ContentValues();
        cv.put("Name", var.getName());
        cv.put("Value", var.getValue());
        cv.put("Scope", var.getScope().toString());
        cv.put("SessionID", sessionId);
        cv.put("Source", var.getSource().toString()
                .toLowerCase());
        cv.put("Type", var.getType().toString().toLowerCase());
        database.insert("ARAnalyticsContextVariable", null, cv);

    }

    /**
     * Adds a single variable for session
     */
    @Override
    public void addARAnalyticsContextVariable(AnalyticsVariable variable,
                                              String sessionId) {
        synchronized (this) {
            insertContextVariable(variable, sessionId);
        }
    }

    /**
     * Adds all the variables for session
     */
    @Override
    public void addARAnalyticsContextVariables(List<AnalyticsVariable> vars,
                                               String sessionId) {
        synchronized (this) {
            // All variables are added under one lock, but each insert is a separate statement with
            // no enclosing transaction, so a failure partway leaves the earlier rows in place.
            for (AnalyticsVariable var : vars) {
                insertContextVariable(var, sessionId);
            }
        }
    }

    /**
     * Returns absent for a null id or an unknown session; if several rows share the id, the first
     * row's _ID is returned.
     */
    @Override
    public Optional<Integer> getSessionPrimaryKey(String sessionId) {
        Integer retVal = null;
        if (sessionId == null) {
            return Optional.absent();
        }
        String sessionIDQuery = "select _ID from ARAppSession where Session_ID = ?";
        Cursor cursor = database.rawQuery(sessionIDQuery,
                new String[] { sessionId });
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                if (!cursor.isAfterLast()) {
                    retVal = cursor.getInt(cursor
                            .getColumnIndex("_ID"));
                }
            }
            cursor.close();
        }
        return Optional.fromNullable(retVal);
    }


    /**
     * Joins the events' timestamps with commas for an IN list; for example, timestamps 100 and 250
     * give "100,250". The String parameter only distinguishes this overload from the
     * list-returning one.
     */
    private String constructTimeStampInQuery(
            List<AnalyticsEvent> analyticsEvents, String query) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < analyticsEvents.size(); i++) {
            long timeStamp = analyticsEvents.get(i).getTimeStamp();
            if (i == analyticsEvents.size() - 1) {
                sb.append(new StringBuilder().append(timeStamp)
                        .toString());
            } else {
                sb.append(timeStamp + ",");
            }
        }
        return sb.toString();
    }

    /**
     * Gives one decimal string per event, duplicates kept, for deleteRows to issue one delete
     * each.
     */
    private List<String> constructTimeStampInQuery(
            List<AnalyticsEvent> analyticsEvents) {
        List<String> lsts = new ArrayList<String>();
        for (AnalyticsEvent e : analyticsEvents) {
            long timeStamp = e.getTimeStamp();
            lsts.add(new StringBuilder().append(timeStamp)
                    .toString());
        }
        return lsts;
    }

    /**
     * Collects each event _ID as a separate string; the second parameter only distinguishes this
     * overload from the joined-string form.
     */
    private List<String> constructIdsInQuery(
            List<EventPossessor> eventsPossers, String empty) {
        List<String> lsts = new ArrayList<String>();
        for (EventPossessor pos : eventsPossers) {
            lsts.add(pos.getEventIds());
        }
        return lsts;
    }

    /**
     * Joins event _IDs with commas for an IN list; for example, ids 12 and 15 give "12,15".
     */
    private String constructIdsInQuery(List<EventPossessor> eventsPossers) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < eventsPossers.size(); i++) {
            String eventId = eventsPossers.get(i).getEventIds();

            if (i == eventsPossers.size() - 1) {
                sb.append(eventId);
            } else {
                sb.append(eventId + ",");
            }
        }
        return sb.toString();
    }

    /**
     * Copies the set into a list in the set's iteration order; an empty set gives an empty list.
     */
    private List<String> constructVarIdsInQuery(Set<String> set, String empty) {
        List<String> lsts = new ArrayList<String>();
        Iterator<String> iter = set.iterator();
        if (iter != null) {
            while (iter.hasNext()) {
                lsts.add(iter.next());
            }
        } else {
            return lsts;
        }

        return lsts;
    }

    /**
     * Issues one delete per value with the clause built as text "column = value"; for example,
     * TimeStamp with ["100", "250"] runs "TimeStamp = 100" and then "TimeStamp = 250" on the given
     * table.
     */
    private void deleteRows(String table, String whereClause,
                            List<String> deleteLsts) {
        database = getWritableDatabase();
        for (String del : deleteLsts) {
            database.delete(table, whereClause + " = " + del, null);
        }

    }

    /**
     * A HashSet keeps each variable id once even when several link rows share it; the set is empty
     * when the query returns no rows.
     */
    private Set<String> getVariableIdsSet(String varIdsQuery) {
        Set<String> variableIdsSet = new HashSet<String>();
        Cursor cursor = database.rawQuery(varIdsQuery, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                String varId = cursor.getString(cursor
                        .getColumnIndex("Variable_ID"));
                variableIdsSet.add(varId);
                cursor.moveToNext();
            }
            cursor.close();
            return variableIdsSet;
        }
        if (cursor != null) {
            cursor.close();
        }
        return variableIdsSet;
    }

    /**
     * Delete the events from event table, variables from variable table and
     * context variables from context variable table. Delete corresponding
     * variable ids from context variable table.
     *
     * @param analyticsEvents
     */
    @Override
    public void deleteAnalytics(List<AnalyticsEvent> analyticsEvents) {
        // Events are matched by TimeStamp, not by id, so every stored event whose timestamp equals
        // one in the list is removed, including events never returned to the caller.
        List<EventPossessor> lstsPossessor = null;
        // A null or empty list leaves the database untouched.
        if (analyticsEvents != null && analyticsEvents.size() > 0) {
            String in;
            Cursor cursor;

            in = constructTimeStampInQuery(analyticsEvents, "select");
            String eventIdsQuery = "select _ID,Session_ID from ARAnalyticsEvent where TimeStamp in ("
                    + in + ")";
            cursor = database.rawQuery(eventIdsQuery, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    lstsPossessor = new ArrayList<EventPossessor>();
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        String eventId = cursor.getString(cursor
                                .getColumnIndex("_ID"));
                        String sessionId = cursor.getString(cursor
                                .getColumnIndex("Session_ID"));
                        EventPossessor poss = new EventPossessor(eventId,
                                sessionId);
                        lstsPossessor.add(poss);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
            deleteRows("ARAnalyticsEvent",
                    "TimeStamp",
                    constructTimeStampInQuery(analyticsEvents));

            // Runs after the event delete so that deleteSessions sees the remaining count and
            // removes inactive sessions left without events; null Session_ID values are skipped.
            if (lstsPossessor != null && lstsPossessor.size() > 0) {
                Set<String> sessionsSet = new HashSet<String>();
                for (EventPossessor poss : lstsPossessor) {
                    String sessionId = poss.getSessionIds();
                    if (sessionId != null) {
                        sessionsSet.add(sessionId);
                    }
                }
                deleteSessions(sessionsSet);
            }
            // When no stored event matched, idsIn is empty and no variable ids are collected.
            String idsIn = lstsPossessor != null ? constructIdsInQuery(lstsPossessor)
                    : "";
            String varIdsQuery = "select Variable_ID from ARAnalyticsVariable where Event_ID in ("
                    + idsIn + ")";
            // Variable ids must be read from the link table before its rows are deleted just
            // below.
            Set<String> variableIdsSet = getVariableIdsSet(varIdsQuery);
            // delete event from variable table
            if (lstsPossessor != null) {// event ids
                deleteRows("ARAnalyticsVariable",
                        "Event_ID",
                        constructIdsInQuery(lstsPossessor, ""));
            }

            // delete the context variables mapped to the deleted events
            deleteRows("ARAnalyticsContextVariable", "_ID",
                    constructVarIdsInQuery(variableIdsSet, ""));
        }
    }

}
