/*
 * Gesture overlay that draws no strokes. Only for an ArtisanBoundActivity does it attach an
 * ArtisanGestureListener and tag itself with TAG.
 */
package com.dorvilor.gesture;

import android.app.Activity;
import android.gesture.GestureOverlayView;

import com.dorvilor.services.ArtisanBoundActivity;
import com.dorvilor.utils.ArtisanDebug;

import java.util.ArrayList;

public class ArtisanGestureOverlayView extends GestureOverlayView{
	private ArrayList<Point> points;

	public ArrayList<Point> getPoints() {
		return points;
	}


	public void setPoints(ArrayList<Point> points) {
		this.points = points;
	}
	
	public static final String TAG = "ARTISAN_GESTURE_OVERLAY_VIEW_TAG";
	
	public ArtisanGestureOverlayView(Activity activity) 
	{		
		super(activity);		
		setGestureVisible(false);
		
		if(activity instanceof ArtisanBoundActivity)
		{			
			ArtisanBoundActivity artActivity = (ArtisanBoundActivity)activity;
			// For any other activity points stays null, so getPoints() then returns null.
			points = new ArrayList<Point>();
			this.addOnGestureListener(new ArtisanGestureListener(artActivity));
			setTag(TAG);
		}else{
			ArtisanDebug.d("ART", "activity was not ArtisanBoundActivity");
		}		
	}
	

}
