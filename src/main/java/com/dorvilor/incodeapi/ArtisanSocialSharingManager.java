package com.dorvilor.incodeapi;

import com.dorvilor.analytics.AnalyticsVariable;
import com.dorvilor.analytics.VariableScope;
import com.dorvilor.analytics.VariableSource;
import com.dorvilor.analytics.VariableType;
import com.dorvilor.analytics.l;
import com.dorvilor.analytics.m;
import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.ArtisanEventOccured;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ArtisanSocialSharingManager {

	
	/**
	 * Passes an empty map, so the event carries no custom variables.
	 */
	public static void shareOnServiceType(String serviceType, boolean success){
		ArtisanSocialSharingManager.shareOnServiceType(serviceType, success, new HashMap<String,String>());
	}
	
	/**
	 * This method can be used to track when a user shares on a third-party social channel.  The service type can be anything that identifies the third-party
	 * service (e.g. Facebook, Twitter, Google, etc.)
	 * 
	 * @param serviceType the third party description
	 * @param success whether or not the sharing was successfully completed
	 * @param properties additional properties attached to the event
	 */
	public static void shareOnServiceType(String serviceType, boolean success, Map<String,String> properties){
		
		// The event always carries one of two results: l.Success when success is true, otherwise
		// l.Failed.
		String miscellaneousResult = null;
		if (success){
			miscellaneousResult = l.Success.toString();
		} else {
			miscellaneousResult = l.Failed.toString();
		}
		
		com.dorvilor.analytics.a socialSharingEvent = new com.dorvilor.analytics.a(m.SOCIAL_SHARING);
		socialSharingEvent.e(serviceType);
		socialSharingEvent.g(miscellaneousResult);
		socialSharingEvent.c(null);
		socialSharingEvent.b(null);
		socialSharingEvent.f(null);
		socialSharingEvent.a(System.currentTimeMillis());
		
		Set<AnalyticsVariable> variables = new HashSet<AnalyticsVariable>();
		// A null map is treated like an empty one. Each entry becomes an EVENT-scoped STRING
		// variable, and null values are passed on as given.
		if (properties != null){
			Set<String> keys = properties.keySet();
			for (String key : keys){
				
				String keyValue = properties.get(key);
						
				AnalyticsVariable var = new AnalyticsVariable(key, keyValue, VariableScope.EVENT, 
						VariableType.STRING, VariableSource.CUSTOM, true);
				variables.add(var);
			}
		}
		
		socialSharingEvent.a(variables);
		
		EventBus.post(new ArtisanEventOccured(socialSharingEvent, true));
	}
}
