/*
 * Holds shared constant values: configuration key names with the values paired to them, service
 * endpoint bases, intent and broadcast names, timing values, a date pattern and drawing sizes.
 * Within this code, ArtisanSharedPreference uses ARTISAN_SHARED_PREF as the name of its
 * preferences file, and ArtisanUtility uses TIME_OUT_CONNECTION as its HTTP connect timeout.
 */
package com.dorvilor.utils;

import com.dorvilor.manager.ArtisanConfigOption;

public class ArtisanConstants 
{
	public static final String ARTISAN_FRAMEWORK_VERSION = "2.0.10.1";
	/**
	 * FOREGROUND and BACKGROUND are int codes, and FOREGROUND_MSG and BACKGROUND_MSG are their
	 * matching text forms.
	 */
	public static final int FOREGROUND = 1 ;
	public static final int BACKGROUND = 2 ;
	public static final String FOREGROUND_MSG = "FOREGROUND" ;
	public static final String BACKGROUND_MSG = "BACKGROUND" ;
	/**
	 * Every ArtisanSharedPreference read and write goes through the private preferences file with
	 * this name, so renaming it leaves values stored under the old name unread.
	 */
	public static final String ARTISAN_SHARED_PREF = "ArtisanShrdPrefs";
	public static final String STATE = "STATE" ;
	public static final int WEB_SERVICE_FAILURE = 1 ;
	
	public static String ARTISAN_QA_MODE_ENABLED = "ARTISAN_QA_MODE_ENABLED" ;
	
	/**
	 * Each *_KEY string names a configuration entry, and the *_VALUE constant beside it is the
	 * value paired with that key. The engine value is an ArtisanConfigOption enum constant rather
	 * than a string.
	 */
	public static final ArtisanConfigOption.AnalyticsEngineType AR_ANALYTICS_ENGINE_VALUE  = ArtisanConfigOption.AnalyticsEngineType.ARTISAN_ANALYTICS_ENGINE;
	public static final String AR_ANALYTICS_ENGINE_KEY  = "engine";
	public static final boolean AR_ANALYTICS_ENABLED_VALUE = true;
	public static final String AR_ANALYTICS_ENABLED_KEY = "enabled";
	public static final String AR_ANALYTICS_KEY = "analytics";
	/**
	 * The analytics host value has no matching *_KEY constant, unlike the API, message, message
	 * API, reflector and static content hosts below.
	 */
	public static final String AR_ANALYTICS_HOST_PORT_VALUE = "https://analytics-v2.sdktools.example/analytics";
	public static final String AR_API_HOST_PORT_KEY = "apiHostPort";
	public static final String AR_API_HOST_PORT_VALUE = "https://services-v2.sdktools.example";
	public static final String AR_MESSAGE_HOST_PORT_KEY = "messageHostPort";
	public static final String AR_MESSAGE_HOST_PORT_VALUE = "wss://messaging-v2.sdktools.example";
	public static final String AR_MESSAGE_API_HOST_PORT_KEY = "messageAPIHostPort";
	public static final String AR_MESSAGE_API_HOST_PORT_VALUE = "https://messaging-v2.sdktools.example";
	public static final String AR_REFLECTOR_API_HOST_PORT_KEY = "reflectorHostPort";
	public static final String AR_REFLECTOR_API_HOST_PORT_VALUE = "https://reflector-v2.sdktools.example";
	public static final String AR_STATIC_CONTENT_API_HOST_PORT_KEY = "staticContentHostPort";
	public static final String AR_STATIC_CONTENT_API_HOST_PORT_VALUE = "https://s3.amazonaws.com/sdk-static";
	
	public static final String AR_OVERRIDE_DESIGN_MODE_KEY = "overrideDesignMode";
	public static final String AR_DEBUG_LOG_KEY = "debugLogs";
	public static final String AR_CRASH_REPORTING_KEY = "crashReporting";
	public static final String AR_COLLECT_USER_INFO_KEY = "collectUserInfo";
	public static final String OVERRIDE_APP_ID = "overrideAppId";
	public static final String OVERRIDE_VERSION = "overrideVersion";
	
	public static final String DEVICE_ID = "device_id" ;
	
	public static final String LOG_FILE_NAME = "ArtisanLogFile.txt";
	//Service related constants
	public static final String START_ARTISAN_SERVICE_ACTION = "com.dorvilor.ARTISAN_SERVICE";
	public static final String ARTISAN_VIEW_ID_KEY = "artisan_view_id" ;
	public static final String ARTISAN_SERVICE_NAME = "artisan_service_name" ;
	
	
	/**
	 * ArtisanUtility.setTimeOutForHttpRequest passes this value to
	 * HttpConnectionParams.setConnectionTimeout, which takes milliseconds, so it is a 30 second
	 * connect timeout.
	 */
	public static final int TIME_OUT_CONNECTION = 30000 ;
	/**
	 * Time values are in milliseconds. ONE_MINUTE is 60 * 1000 = 60000, and
	 * PLAY_LIST_DOWNLOAD_DELAY_OPERATION is 10 * 60000 = 600000.
	 */
	public static final long ONE_SECOND = 1000 ;
	public static final long ONE_MINUTE = 60 * ONE_SECOND ;
	public static final long SUICIDE_SERVICE_DELAY = 1150 ;
	public static final long PLAY_LIST_DOWNLOAD_DELAY_OPERATION = 10 * ONE_MINUTE ;
	public static final String PREF_SERVICE_UNBOUND_TIME = "serviceUnboundTime";

	public static final int ARTISAN_NOTIFICATION_ID = 2784726;
	
	public static final String NOTIFICATION_CLICKED = "NOTIFICATION_CLICKED";
    public static final String LOGOUT = "LOGOUT";
    
    public static final String EXTRA_BROADCAST_MSG_TYPE = "broadcast_msg_type" ;

	/**
	 * This is a SimpleDateFormat-style pattern. Case matters: MM is month and mm is minute, and HH
	 * is the 24-hour hour, so every field is zero-padded to a fixed width.
	 */
	public static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss" ;

	// the Height and the width of the canvas
	public static final float CANVAS_SIZE_X = 500F;
	public static final float CANVAS_SIZE_Y = 500F;
}
