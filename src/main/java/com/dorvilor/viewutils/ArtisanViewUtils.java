/*
 * Finds views by the string tag stored under the artisan_view_id resource key, either as the set
 * of views matching one tag or as a map of every tagged view by its tag. Both walk the hierarchy
 * depth-first through ViewGroup children, and the key's id is looked up by name on each call.
 */
package com.dorvilor.viewutils;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.dorvilor.utils.ArtisanDebug;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ArtisanViewUtils {
    /** Recurses through the entire view hierarchy, and returns a set of views with tag equal to nameTag */
    public static Set<View> viewsWithNameTag(View view, String nameTag) {
        Set<View> result = new HashSet<>();
        if (nameTag == null) {
            ArtisanDebug.e("Attempted to find views with a null nameTag");
            return result;
        }

        // A matching view is added without searching its children, so matches nested under a match
        // are not returned.
        if (nameTag.equals(getNameTagFromView(view))) {
            result.add(view);
        } else {
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup)view;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    View child = viewGroup.getChildAt(i);
                    Set<View> returnedViews = viewsWithNameTag(child, nameTag);
                    if (returnedViews != null && returnedViews.size() != 0) {
                        result.addAll(returnedViews);
                    }
                }
            }
        }
        return result;
    }

    public static Map<String, View> getViewsMappedByNameTag(View rootView) {
        Map<String, View> viewMap = new HashMap<>();
        String nameTag = getNameTagFromView(rootView);
        if (nameTag != null) {
            // The root is stored here because getChildViews records only children.
            viewMap.put(nameTag, rootView);
        }
        getChildViews(rootView, viewMap);
        return viewMap;
    }

    private static void getChildViews(View view, Map<String, View> viewMap) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                String nameTag = getNameTagFromView(child);
                if (nameTag != null) {
                    // With duplicate tags, the later view in depth-first order overwrites the
                    // earlier one.
                    viewMap.put(nameTag, child);
                }
                getChildViews(child, viewMap);
            }
        }
    }

    public static String getNameTagFromView(View view) {
        int viewIdKey = getArtisanViewIdKey(view.getContext());
        // The cast requires a String or null under this key; any other type throws
        // ClassCastException.
        return (String) view.getTag(viewIdKey);
    }

    public static int getArtisanViewIdKey(Context c) {
        Resources res = c.getResources();
        // Resolved at run time from the app's own package; 0 means the resource is not defined.
        int viewIdKey = res.getIdentifier("artisan_view_id", "id", c.getPackageName());
        if (viewIdKey == 0) {
            ArtisanDebug.e("****** viewIdKey was 0. com.dorvilor.artisan_view_id was not found in the project. ******");
        }
        return viewIdKey;
    }
}
