/*
 * Builds JSON text for a view hierarchy by hand in a StringBuilder, depth-first: each view becomes
 * an object with its text when it is a TextView, its artisan tag, class name, id, left, right,
 * width and height. A ViewGroup with children adds a "subviews" array holding them in order. Every
 * attribute value is written as a quoted string.
 */
package com.dorvilor.viewutils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;

public class ViewPrinter {

    private static final String QUO = "\"";
    private static final String COLON = ":";
    private static final String COM = ",";
    private static final String NEW_LINE = "\n";

    public static String viewHierarchyToJson(Activity activity) {
        return viewHierarchyToJson(activity.getWindow().getDecorView());
    }

    public static String viewHierarchyToJson(View view) {
        StringBuilder builder = new StringBuilder();
        viewHierarchy(view, builder);
        return builder.toString();
    }

    public static void viewHierarchy(View view, StringBuilder builder) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)view;
            builder.append("{" + NEW_LINE);
            viewToJson(view, builder);
            if (viewGroup.getChildCount() > 0) {
                // The leading comma is needed because viewToJson ends with height, written with no
                // trailing comma.
                builder.append(","+QUO+"subviews"+QUO+": [" + NEW_LINE);
            }
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                viewHierarchy(child, builder);
                // Commas go only between children, so the array has none after its last element.
                if (i < viewGroup.getChildCount() - 1) {
                    builder.append(","+NEW_LINE);
                }
            }
            // A group without children gets no subviews key, so its object looks like a leaf's.
            if (viewGroup.getChildCount() > 0) {
                builder.append("]" + NEW_LINE);
            }
            builder.append("}"+NEW_LINE);
        } else {
            builder.append("{" + NEW_LINE);
            viewToJson(view, builder);
            builder.append(NEW_LINE + "}" + NEW_LINE);
        }
    }

    private static void viewToJson(View view, StringBuilder builder) {
        if (view instanceof TextView) {
            TextView tv = (TextView)view;
            appendAttributeToBuilder("text", tv.getText(), builder);
        }
        else if (view instanceof Button) {
            Button b = (Button)view;
            appendAttributeToBuilder("text", b.getText(), builder);
        }
        int viewIdKey = ArtisanViewUtils.getArtisanViewIdKey(view.getContext());

        // An untagged view prints as "view_id":"null", from String.valueOf.
        appendAttributeToBuilder("view_id", view.getTag(viewIdKey), builder);
        // getCanonicalName gives null for anonymous and local classes, which then prints as
        // "null".
        appendAttributeToBuilder("class", view.getClass().getCanonicalName(), builder);

        // Numbers come out as strings, e.g. "width":"1080".
        appendAttributeToBuilder("id", view.getId(), builder);
        appendAttributeToBuilder("left", view.getLeft(), builder);
        appendAttributeToBuilder("right", view.getRight(), builder);
        appendAttributeToBuilder("width", view.getWidth(), builder);
        appendLastAttributeToBuilder("height", view.getHeight(), builder);
    }

    private static void appendAttributeToBuilder(String attrName, Object attr, StringBuilder builder) {
        // quote() adds the quotes and escapes quotes, backslashes and control characters.
        builder.append(QUO+attrName+QUO+COLON+JSONObject.quote(String.valueOf(attr))+COM+NEW_LINE);
    }

    private static void appendLastAttributeToBuilder(String attrName, Object attr, StringBuilder builder) {
        // No trailing comma, so the closing brace or the subviews entry can follow; the value is
        // not escaped, which holds for the int height passed here.
        builder.append(QUO+attrName+QUO+COLON+QUO+attr.toString()+QUO+NEW_LINE);
    }
}
