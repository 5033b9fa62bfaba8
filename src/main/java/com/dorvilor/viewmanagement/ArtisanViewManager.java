/*
 * Reads and writes a fixed set of view properties chosen by name, as two if-chains that list the
 * same ten names; any other name throws ReverseEngineeringException. Values travel as Object and
 * are cast to each setter's type, so the caller must pass the boxed type the matching getter
 * returns (Integer for visibility, Float for scale, translation and textSize, then CharSequence,
 * Drawable, ColorStateList, Typeface), and the text properties need a TextView, or a
 * ClassCastException follows.
 */
package com.dorvilor.viewmanagement;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.dorvilor.reverseengineering.exception.ReverseEngineeringException;
import com.dorvilor.reverseengineering.models.PropertyMetaData;

public class ArtisanViewManager {

    public static void setValueForChangeOnView(String property, Object value, View view) throws ReverseEngineeringException {
        if ("visibility".equals(property)) {
            // The cast unboxes an Integer; any other boxed type, such as Long, throws
            // ClassCastException.
            view.setVisibility((int) value);
        } else if ("scaleX".equals(property)) {
            view.setScaleX((float) value);
        } else if ("scaleY".equals(property)) {
            view.setScaleY((float) value);
        } else if ("translationX".equals(property)) {
            view.setTranslationX((float) value);
        } else if ("translationY".equals(property)) {
            view.setTranslationY((float) value);
        } else if ("text".equals(property)) {
            TextView textView = (TextView) view;
            textView.setText((CharSequence) value);
        } else if ("background".equals(property)) {
            view.setBackground((Drawable) value);
        } else if ("textColors".equals(property)) {
            TextView textView = (TextView)view;
            ColorStateList textColor = (ColorStateList)value;
            textView.setTextColor(textColor);
        }
        else if ("textSize".equals(property)) {
            TextView textView = (TextView)view;
            // setTextSize(float) takes scaled pixels, the same unit getValueForProperty returns,
            // so a value that was read writes back unchanged.
            textView.setTextSize((float)value);
        }
        else if ("typeface".equals(property)) {
            TextView textView = (TextView)view;
            textView.setTypeface((Typeface)value);
        }
        else {
            throw new ReverseEngineeringException("atttempt to set unsupported view property:" + property);
        }
    }

    /**
     * Divides by the display's scaled density; e.g. 42 px at a density of 2.625 gives 16 sp.
     */
    public static float  pixelsToScaledPixels(Context context, float pixels) {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return pixels / scaledDensity;
    }

    /**
     * Each branch boxes its result, giving the types setValueForChangeOnView casts back to.
     */
    public static Object getValueForProperty(PropertyMetaData propertyMetaData, View view) throws ReverseEngineeringException {
        String name = propertyMetaData.getName();
        Object value;
        if ("visibility".equals(name)) {
            value = view.getVisibility();
        } else if ("scaleX".equals(name)) {
            value = view.getScaleX();
        } else if ("scaleY".equals(name)) {
            value = view.getScaleY();
        } else if ("translationX".equals(name)) {
            value = view.getTranslationX();
        } else if ("translationY".equals(name)) {
            value = view.getTranslationY();
        } else if ("text".equals(name)) {
            TextView textView = (TextView) view;
            // The CharSequence is returned as it is, so styled text keeps its spans when passed
            // back to setText.
            value = textView.getText();
        } else if ("background".equals(name)) {
            value = view.getBackground();
        } else if ("textColors".equals(name)) {
            TextView textView = (TextView) view;
            value = textView.getTextColors();
        }
        else if ("textSize".equals(name)) {
            TextView textView = (TextView)view;
            // getTextSize() returns pixels as a float
            value = pixelsToScaledPixels(view.getContext(), textView.getTextSize());
        }
        else if ("typeface".equals(name)) {
            TextView textView = (TextView)view;
            value = textView.getTypeface();
        }
        else {
            throw new ReverseEngineeringException("atttempted to get unsupported view property: " + name);
        }
        return value;
    }
}
