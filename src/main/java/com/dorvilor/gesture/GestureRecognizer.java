/*
 * Scores a touch path against named template paths by normalising the path and measuring average
 * point distance; lower is closer. findBestMatchFor resamples the path to 16 points and centres it
 * on its centroid. It then rotates it so the first point lies on the positive x-axis, scales the
 * longest side of its bounding box to 2 units and centres it again. Each template is compared as
 * stored, so it must already be in that form and hold at least 16 points. A golden-section search
 * over a small rotation range picks the lowest distance.
 */
package com.dorvilor.gesture;

import com.dorvilor.utils.ArtisanDebug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GestureRecognizer
{
	private HashMap<String,List<Point>> templates;
	/**
	 * Number of samples both the path and each template are reduced to; every helper loops over
	 * exactly this many entries.
	 */
	private static final int CONSTANT_SAMPLE_POINTS = 16;
	public GestureRecognizer()
	{
		templates = new HashMap<String,List<Point>>();
	}

	public void addTemplate(String name, List<Point> templatePoints)
	{
		templates.put(name, templatePoints);
	}

	/** This returns the "score" for the best matched template.
	 */
	public float findBestMatchFor(List<Point> points)
	{
		int samplePoints = GestureRecognizer.CONSTANT_SAMPLE_POINTS;
		List<Point> samples = new ArrayList<Point>(samplePoints);

		// 1) Reduce to "CONSTANT_SAMPLE_POINTS" equally-divided samples
		int c = points.size();
		for ( int i=0; i < samplePoints; i++){
			// Picks evenly spaced indices by integer division. For 100 touch points, i=1 gives
			// 99/15 = 6 and i=15 gives 99, the last point. An empty list makes points.get(0)
			// throw, so callers need at least one point.
			int touchIndex = Math.max(0, ((c-1)*i)/(samplePoints-1));
			samples.add(Point.makePoint(points.get(touchIndex).getX(), points.get(touchIndex).getY()));
		}

		// 2) Translate everything to centroid
		Point center = centroid(samples, samplePoints);
		// Moving the centroid to the origin stops the on-screen position from affecting the score.
		translate(samples, samplePoints, (float)-center.getX(), (float)-center.getY());

		// 3) Rotate shape to be on a horizontal line with the zero point first
		Point firstPoint = samples.get(0);
		// atan2 gives the first point's angle around the centroid, and rotating by its negative
		// puts that point on the positive x-axis. For example, a first point at (-1,0) has angle
		// pi and ends at (1,0).
		float firstPointAngle = (float) Math.atan2(firstPoint.getY(), firstPoint.getX());
		ArtisanDebug.d("", "FirstPointAngle = " + ((firstPointAngle * 360) / (2 * Math.PI)));
		rotate(samples, samplePoints, -firstPointAngle);

		// 4) Scale shape so its longest dimension spans 2 units.  This scales width and height
		// aspect-ratio locked to the longest dimension;  or, if height == width, equally in X and Y.
		Point lowerLeft = new Point(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
		Point upperRight = new Point(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
		for ( int i = 0; i < samplePoints; i++ ){
			Point pt = samples.get(i);
			if (pt.getX() < lowerLeft.getX()) lowerLeft.setX(pt.getX());
			if (pt.getY() < lowerLeft.getY()) lowerLeft.setY(pt.getY());
			if (pt.getX() > upperRight.getX()) upperRight.setX(pt.getX());
			if (pt.getY() > upperRight.getY()) upperRight.setY(pt.getY());            
		}
		// A single factor taken from the wider side: a 300 by 150 box gives 2/300, leaving the
		// shape 2 wide and 1 tall, so the aspect ratio is kept.
		float scale = (float) (2.0/Math.max(upperRight.getX()-lowerLeft.getX(), upperRight.getY()-lowerLeft.getY()));
		scale(samples, samplePoints, scale, scale);

		// Re-center so the centroid is at 0,0 again
		center = centroid(samples, samplePoints);
		// Scaling about the origin keeps the centroid at zero apart from rounding, so this pass
		// only removes that residue.
		translate(samples, samplePoints, (float)-center.getX(), (float)-center.getY());

		String bestTemplateName = null;
		double best = Double.POSITIVE_INFINITY;
		// With no templates the loop never runs, and the method returns positive infinity.
		for (String templateName : templates.keySet() ) {
			List<Point> templateSamples = templates.get(templateName);
			List<Point> template = new ArrayList<Point>();
			// Only the first 16 template points are used; a shorter template throws
			// IndexOutOfBoundsException.
			for ( int i = 0; i < samplePoints; i++ ) template.add(templateSamples.get(i));
			float score = distanceAtBestAngle(samples, samplePoints, template);
			if (score < best) {
				bestTemplateName = new String(templateName);
				best = score;
			}
		}

		ArtisanDebug.d("", String.format("Best match:%s Score:" + best, bestTemplateName));

		return (float)best;
	}

	// Helper methods

	private Point centroid(List<Point> samples, int samplePoints){
		// Mean of the first samplePoints entries.
		Point center = Point.makePoint(0.0, 0.0);
		for ( int i = 0; i < samplePoints; i++ ){
			Point pt = samples.get(i);
			center.setX(center.getX() + pt.getX());
			center.setY(center.getY() + pt.getY());
		}
		center.setX(center.getX() / samplePoints);
		center.setY(center.getY() / samplePoints);
		return center;
	}

	private void translate(List<Point> samples, int samplePoints, float x, float y)
	{
		for ( int i = 0; i < samplePoints; i++ ){
			Point pt = samples.get(i);
			pt.setX(pt.getX() + x);
			pt.setY(pt.getY() + y);
		}
	}

	private void rotate(List<Point> samples, int samplePoints, float radians) {
		for ( int i = 0; i < samplePoints; i++ ){
			Point pt = samples.get(i);
			double x = pt.getX()*Math.cos(radians) - pt.getY()*Math.sin(radians);
			double y = pt.getX()*Math.sin(radians) + pt.getY()*Math.cos(radians);
			pt.setX(x);
			pt.setY(y);
		}
	}

	private void scale(List<Point> samples, int samplePoints, float xScale, float yScale)
	{
		for ( int i = 0; i < samplePoints; i++ ){
			Point pt = samples.get(i);
			double x = pt.getX() * xScale;
			double y = pt.getY() * yScale;
			pt.setX(x);
			pt.setY(y);
		}
	}

	private float distance(Point p1, Point p2) {
		double dx = p2.getX() - p1.getX();
		double dy = p2.getY() - p1.getY();
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	private float pathDistance(List<Point> pts1, List<Point> pts2, int count) {
		float d = 0;
		for ( int i = 0; i < count; i++ ) d += distance(pts1.get(i), pts2.get(i));
		// Dividing by count gives the mean distance between matching points, so the score does not
		// grow with the sample count.
		return d / count;
	}

	private float distanceAtAngle(List<Point> samples, int samplePoints, List<Point> template, float theta) {
		int maxPoints = 128;
		List<Point> newPoints = new ArrayList<Point>(samplePoints);
		for ( int i = 0; i < samplePoints; i++ ) newPoints.add(Point.makePoint(samples.get(i).getX(), samples.get(i).getY()));
		assert(samplePoints <= maxPoints);
		rotate(newPoints, samplePoints, theta);
		return pathDistance(newPoints, template, samplePoints);
	}

	// Golden-section search for the rotation giving the smallest path distance
	private float distanceAtBestAngle(List<Point> samples, int samplePoints, List<Point> template) {
		// Searches rotations between lowAngle and its negative. Each step keeps the side holding
		// the smaller value, shrinks the interval by Phi (about 0.618) and reuses one earlier
		// evaluation.
		float lowAngle = -.7853982f;
		float highAngle = -lowAngle;
		float threshold = .10f;

		float Phi = (float) (.5f*(-1 + Math.sqrt(5)));
		float x1 = Phi*lowAngle + (1-Phi)*highAngle;
		float f1 = distanceAtAngle(samples, samplePoints, template, x1);
		float x2 = (1-Phi)*lowAngle + Phi*highAngle;
		float f2 = distanceAtAngle(samples, samplePoints, template, x2);
		// The interval starts about 1.571 wide and after six steps is about 0.088, below the 0.10
		// threshold, so each template costs eight distanceAtAngle calls.
		while ( Math.abs(highAngle - lowAngle) > threshold ) {
			if (f1 < f2) {
				highAngle = x2;
				x2 = x1;
				f2 = f1;
				x1 = Phi*lowAngle + (1-Phi)*highAngle;
				f1 = distanceAtAngle(samples, samplePoints, template, x1);
			} else {
				lowAngle = x1;
				x1 = x2;
				f1 = f2;
				x2 = (1-Phi)*lowAngle + Phi*highAngle;
				f2 = distanceAtAngle(samples, samplePoints, template, x2);
			}
		}

		// The smaller of the two final probe distances becomes the template's score in
		// findBestMatchFor.
		return Math.min(f1,f2);
	}
}
