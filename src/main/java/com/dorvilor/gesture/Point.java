/*
 * A mutable x/y pair of doubles for gesture math; makePoint is a static shortcut for the
 * constructor, and toString prints "(x, y)".
 */
package com.dorvilor.gesture;

/**
 * A mutable 2D point used by the gesture recognizer.
 */
public class Point {
	private double x;
	private double y;

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public static Point makePoint(double x, double y) {
		return new Point(x, y);
	}

	public double getX() { return x; }
	public void setX(double x) { this.x = x; }

	public double getY() { return y; }
	public void setY(double y) { this.y = y; }

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
