/*
 * Derives a screen name from the canonical class name of a context, or of a fragment's host
 * activity.
 */
package com.dorvilor.analytics;

import android.app.Fragment;
import android.content.Context;

public class AnalyticsUtils {
	
    public static String getScreenName(Context context) {
        return context.getClass().getCanonicalName();
    }

	public static String getScreenName(Fragment fragment) {
        return getScreenName(fragment.getActivity());
    }
    
}
