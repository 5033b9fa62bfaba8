package com.dorvilor.analytics.dao;

/**
 * @Descript 
 * ARAppEvent 테이블에 있는 eventid와 ARAppSession 테이블에 의 sessionid를 통해 해당 AnalyticsEvent 와 Session 를 찾기 위해 생성.
 * 
 */
public class EventPossessor {

	/**
	 * Both ids are kept as plain text exactly as given. Nothing here parses or checks them, and
	 * either may be null.
	 */
	private String eventIds;
	private String sessionIds;

	/**
	 * @param eventIds : ARAppEvent 테이블에 있는  eventid text
	 * @param sessionIds : ARAppSession 테이블에 있는 sessionid text
	 */
	public EventPossessor(String eventIds, String sessionIds) {
		this.eventIds = eventIds;
		this.sessionIds = sessionIds;
	}

	public String getEventIds() {
		return eventIds;
	}

	public void setEventIds(String eventIds) {
		this.eventIds = eventIds;
	}

	public String getSessionIds() {
		return sessionIds;
	}

	public void setSessionIds(String sessionIds) {
		this.sessionIds = sessionIds;
	}

}
