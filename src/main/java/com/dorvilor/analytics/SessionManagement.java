package com.dorvilor.analytics;

import android.content.Context;

import com.dorvilor.services.ArtisanService;
import com.dorvilor.utils.ArtisanDebug;
import com.dorvilor.utils.ArtisanSharedPreference;
import com.dorvilor.utils.SessionIDFactory;

import java.lang.reflect.Method;

public class SessionManagement {

	/**
	 * This is 30 seconds in milliseconds. Events 30,000 ms apart keep the session, and 30,001 ms
	 * apart start a new one.
	 */
	private static int SESSION_TIMEOUT = 30 * 1000;
	private static final String PREVIOUSEVENT = "previousEventOccurance";
	private ArtisanSharedPreference artisanSharedPreference = null;

	public SessionManagement(ArtisanService artisanService) {
		artisanSharedPreference = new ArtisanSharedPreference(artisanService.getApplicationContext());
		this.artisanService = artisanService;
	}

	/**
	 * 리플렉션 이용해서 현재클래스의 @SessionIntercept 에노테이션이 붙은 메소드들만 실행
	 */
	public void process() {

		// getMethods returns public methods only, inherited ones included. Each @SessionIntercept
		// method must therefore be public and take a single Context. An exception from one method
		// is printed and the others still run.
		synchronized (this) {
			Method[] methods = getClass().getMethods();

			for (Method method : methods) {

				/**
				 * 메소드에 @SessionIntercept 에노테이션이 붙어있는지 확인해서<br/>
				 * 붙어있으면 실행
				 */
				SessionIntercept inter = method.getAnnotation(SessionIntercept.class);
				if (inter != null) {
					try {
						method.invoke(this, artisanService.getApplicationContext());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		}
	}

	private ArtisanService artisanService;

	private boolean isNewSession(long previousEvent, long currentEvent) {

		boolean retVal = false;

		long difference = currentEvent - previousEvent;
		if (difference > SESSION_TIMEOUT) {
			retVal = true;
		}
		return retVal;
	}

	private long getPreviousEventTime() {
		synchronized (SessionManagement.class) {
			long retVal = 0;
			// Returns 0 when nothing is stored yet, so the very first event always counts as a new
			// session.
			retVal = artisanSharedPreference.getLongFromSharedPreference(PREVIOUSEVENT, 0L);
			return retVal;
		}
	}

	/**
	 * 마지막 이벤트 타임을 sharedpreference에서 가지고 오고,<br/>
	 * 이전 이벤트 하고 현재 이벤트를 비교해서 SESSION_TIMEOUT 보다 <br/>
	 * 시간 차이가 크면 새로운 세션을 생성한다.<br/>
	 * 새로운 이벤트 발생했을때마다<br/>
	 * 이전 이벤트 타임을 현재의 이벤트 타임으루 업데이트를 해줌.
	 */
	@SessionIntercept
	public void qualifiedSession(Context context) {
		final long previousEventTime = getPreviousEventTime();

		// The stored time must be read before this overwrites it. Reversing the two calls gives a
		// zero difference and never a new session.
		final long currentEventTime = appendCurrentEventTime();

		boolean generateSession = isNewSession(previousEventTime, currentEventTime);
		if (generateSession) {
			ArtisanDebug.d("", "Generated new session");
			new SessionIDFactory(artisanService).generateNewSession();
		}

	}

	private long appendCurrentEventTime() {
		// Locks on the class, so every instance shares one lock around the stored time.
		synchronized (SessionManagement.class) {
			long retVal = System.currentTimeMillis();
			artisanSharedPreference.setLongOnSharedPreference(PREVIOUSEVENT, retVal);
			return retVal;
		}
	}
}
