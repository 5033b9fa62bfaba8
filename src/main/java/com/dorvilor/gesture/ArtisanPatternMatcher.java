/*
 * Decides whether a stroke matches one built-in template by building a GestureRecognizer with that
 * template and putting a threshold on its best score.
 */
package com.dorvilor.gesture;

import java.util.ArrayList;
import java.util.List;

public class ArtisanPatternMatcher implements PatternMatcher
{
	public boolean doTheseMatch(List<Point> points)
	{
		// A new recognizer and template are built on every call, so no state carries over between
		// strokes.
		GestureRecognizer recognizer = new GestureRecognizer();
		recognizer.addTemplate("A", getTemplateForA());

		// List<Point> points is in screen-coordinates
		float bestMatch = recognizer.findBestMatchFor(points);
		// Lower scores mean closer matches; only a score below 0.65 counts as a match.
		if(bestMatch < .65) return true;
		return false;
	}

	/** Make a template that matches our "A" shape.
	 */
	private List<Point> getTemplateForA()
	{
		// Sixteen points, the count GestureRecognizer reads from each template. They are compared
		// as given, with no further normalisation.
		List<Point> points = new ArrayList<Point>();
		points.add(Point.makePoint(1.34, 0.));
		points.add(Point.makePoint(1.26, 0.04));
		points.add(Point.makePoint(0.89, 0.17));
		points.add(Point.makePoint(0.11, 0.4));
		points.add(Point.makePoint(-0.05, 0.44));
		points.add(Point.makePoint(-0.38, 0.5) );
		points.add(Point.makePoint(-0.39, 0.5));
		points.add(Point.makePoint(-0.42, 0.51));
		points.add(Point.makePoint(-0.59, 0.54));
		points.add(Point.makePoint(-0.66, 0.54));
		points.add(Point.makePoint(-0.66, 0.51));
		points.add(Point.makePoint(-0.47, 0.08));
		points.add(Point.makePoint(-0.03, -0.96));
		points.add(Point.makePoint(0.03, -1.08));
		points.add(Point.makePoint(0.03, -1.1));
		points.add(Point.makePoint(-0.01, -1.1));
		return points;
	}


}
