package com.dorvilor.analytics.dao;

import android.database.sqlite.SQLiteDatabase;

import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.analytics.AnalyticsVariable;
import com.dorvilor.trackevent.Session;
import com.google.common.base.Optional;

import java.util.List;

/**
 * Analytics 데이터 저장소에 대한 공통 Interface
 */
public interface IAnalyticsDao {
	/**
	 * Every implementation opens this file name. Changing it opens a different database file.
	 */
	String DATABASE_NAME = "Analytics.db";

	/**
	 * db가 없는 경우에 db을 생성하는 루틴
	 * 
	 * @param database
	 */
	void onCreate(SQLiteDatabase database);

	/**
	 * db에 대한 update가 있을경우에 호출되는 루틴
	 * 
	 * @param database
	 * @param oldVersion
	 * @param newVersion
	 */
	void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion);

	/**
	 * Analytics 을 db에서 모두 삭제함 (archiving 정책하고는 별개)
	 * 
	 */
	void clearAllData();

	/**
	 * 현재 시점에서 가지고 있는 모든 session을 db에서 리턴함.
	 * 
	 * @return
	 */
	List<Session> getALLARAppSession();

	/**
	 * eventList을 db에 저장함.
	 * 
	 * @param eventList
	 */
	void addARAnalyticsEvent(AnalyticsEvent eventList);

	/**
	 * 현재 디비에 저장된 session을 업데이트함.
	 * 
	 * @param currentSession
	 */
	void updateARAppSession(Session currentSession);

	/**
	 * 현재 디비내 저장된 모든 AnalyticsEvent 수량 리턴
	 * 
	 * @return
	 */
	int countAnalyticsEvent();

	/**
	 * 모든 analytics 변수를 db에 넣어주는 루틴
	 * 
	 * @param sessionValue
	 * @param sessionId
	 */
	void addARAnalyticsContextVariables(List<AnalyticsVariable> sessionValue, String sessionId);

	/**
	 * Analytics 변수를 디비에 넣어주는 루틴
	 * 
	 * @param analyticsVariable
	 * @param sessionId
	 */
	void addARAnalyticsContextVariable(AnalyticsVariable analyticsVariable, String sessionId);

	/**
	 * @param session
	 */
	void addARAppSession(Session session);

	/**
	 * Takes no argument, unlike the list variant, so the implementation alone decides which
	 * variable is returned.
	 */
	AnalyticsVariable getARAnalyticsContextVariable();

	/**
	 * db내 모든 AnalyticsEvent 을 리턴
	 * 
	 * @return
	 */
	List<AnalyticsEvent> getALLAnalyticsEvent();

	/**
	 * 기존의 모든 AnalyticsEvent 을 리턴
	 * 
	 * @param session
	 * @return
	 */
	List<AnalyticsEvent> getAllARAnalyticsEvent(Session session);

	/**
	 * db내 설정되어 있는 모든 Analytics 변수를 리턴.
	 * 
	 * @return
	 */
	List<AnalyticsVariable> getAllARAnalyticsContextVariable();

	/**
	 * db 내 설정된 analytics 변수를 삭제
	 * 
	 * @param eventList
	 */
	void deleteAnalytics(List<AnalyticsEvent> eventList);

	/**
	 * db내 저장된 모든 eventlist을 clear 함.
	 * 
	 * @return
	 */
	boolean deleteAllAnalytics();

	/**
	 * Called by AnalyticsLogging once its count exceeds 1024, and by the RETAIN_1024 operation,
	 * whose AsyncTask result is this return value. Callers that keep a count must recount
	 * afterwards, as setDbCount does.
	 */
	boolean deleteAnalyticsEvents();

	/**
	 * sessionid에 해당하는 session의 primary key를 디비에서 리턴.
	 * 
	 * @param id
	 * @return
	 */
	Optional<Integer> getSessionPrimaryKey(String id);

	/**
	 * 한개의 이벤트에 대한 analytics variable을 리턴
	 * 
	 * @param analyticsEvent - 이벤트정보
	 * @return Analytics variable list
	 */
	List<AnalyticsVariable> getAllAnalyticsVariables(AnalyticsEvent analyticsEvent);

}
