package com.dorvilor.incodeapi;

import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.analytics.AnalyticsVariable;
import com.dorvilor.analytics.VariableScope;
import com.dorvilor.analytics.VariableSource;
import com.dorvilor.analytics.VariableType;
import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.ArtisanEventOccured;

import java.util.ArrayList;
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
		
		// The event always carries one of two results: "Success" when success is true, otherwise
		// "Failed".
		String miscellaneousResult = null;
		if (success){
			miscellaneousResult = "Success";
		} else {
			miscellaneousResult = "Failed";
		}
		
		AnalyticsEvent socialSharingEvent = new AnalyticsEvent();
		socialSharingEvent.setType("SOCIAL_SHARING");
		socialSharingEvent.setCategory(serviceType);
		socialSharingEvent.setAction(miscellaneousResult);
		socialSharingEvent.setLabel(null);
		socialSharingEvent.setControl(null);
		socialSharingEvent.setControlEvent(null);
		socialSharingEvent.setTimeStamp(System.currentTimeMillis());
		
		Set<AnalyticsVariable> variables = new HashSet<AnalyticsVariable>();
		// A null map is treated like an empty one. Each entry becomes an EVENT-scoped STRING
		// variable, and null values are passed on as given.
		if (properties != null){
			Set<String> keys = properties.keySet();
			for (String key : keys){
				
				String keyValue = properties.get(key);
						
				AnalyticsVariable var = new AnalyticsVariable(key, keyValue, VariableScope.EVENT, 
						VariableType.STRING, VariableSource.CUSTOM);
				variables.add(var);
			}
		}
		
		socialSharingEvent.setAnalyticsVariables(new ArrayList<AnalyticsVariable>(variables));
		
		EventBus.post(new ArtisanEventOccured(socialSharingEvent, true));
	}
}
