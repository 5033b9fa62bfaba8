/*
 * Gives each view a tag encoding its path from the root: the root gets 'A' and each child appends
 * 'A' plus its index to its parent's tag, so the third child of the root's first child is "AAC".
 * Tags are stored under the artisan_view_id key; an AdapterView is tagged but its children are not
 * visited. readViewHierarchy walks the same shape back into a sorted map from tag to weakly held
 * view.
 */
package com.dorvilor.viewutils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.dorvilor.utils.ArtisanDebug;

import java.lang.ref.WeakReference;
import java.util.TreeMap;

public class ViewTagger {
    protected static final String TAG = "VIEW_UTILS";

    public void tagViewHierarchy(View view) {
        tagViewHierarchy(view, "", 0);
    }

    public void tagViewHierarchy(View view, String parentTag, int childIndex) {
        if (view instanceof AdapterView) {
            tagViewHierarchy((AdapterView)view, parentTag, childIndex);
        } else if (view instanceof ViewGroup) {
            tagViewHierarchy((ViewGroup) view, parentTag, childIndex);
        } else {
            tagViewWithGeneratedId(view, parentTag, childIndex);
        }
    }

    private void tagViewHierarchy(AdapterView adapterView, String parentTag, int indexInParent) {
        tagViewWithGeneratedId(adapterView, parentTag, indexInParent);
    }

    private void tagViewHierarchy(ViewGroup viewGroup, String parentTag, int indexInParent) {
        String generatedTag = tagViewWithGeneratedId(viewGroup, parentTag, indexInParent);
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            tagViewHierarchy(child, generatedTag, i);
        }
    }

    public String tagViewWithGeneratedId(View view, String parentTag, int childIndex) {
        // Index 26 and above yields characters past 'Z', such as '[' for 26, which still keep
        // sibling tags distinct.
        String tagForView = parentTag + (char)('A' + childIndex);
        int viewIdKey = ArtisanViewUtils.getArtisanViewIdKey(view.getContext());
        // setTag with a key that is not an app resource id, such as the 0 returned when the
        // resource is missing, throws IllegalArgumentException.
        view.setTag(viewIdKey, tagForView);
        ArtisanDebug.i(TAG, "Added tag to view: " + tagForView);
        return tagForView;
    }

    /**
     * Keys sort as strings, so a parent comes before its descendants ("A" < "AA" < "AB"). Every
     * view read must already carry a tag, because a null key makes TreeMap.put throw
     * NullPointerException; an AdapterView's children, which tagging skips, are skipped here too.
     */
    public TreeMap<String, WeakReference<View>> readViewHierarchy(View view) {
        TreeMap<String, WeakReference<View>> tree = new TreeMap<>();
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            addViewHierarchyToTree(tree, (ViewGroup)view);
        }
        else {
            addViewToTree(tree, view);
        }
        return tree;
    }

    private void addViewHierarchyToTree(TreeMap<String, WeakReference<View>> tree, ViewGroup viewGroup) {
        addViewToTree(tree, viewGroup);
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            // Each child's subtree is read into its own map, which is then merged in.
            tree.putAll(this.readViewHierarchy(viewGroup.getChildAt(i)));
        }
    }

    private void addViewToTree(TreeMap<String, WeakReference<View>> tree, View view) {
        int viewIdKey = ArtisanViewUtils.getArtisanViewIdKey(view.getContext());
        // A weak reference does not keep the view alive; once the view is collected, get() returns
        // null.
        tree.put((String) view.getTag(viewIdKey), new WeakReference<>(view));
    }
}
