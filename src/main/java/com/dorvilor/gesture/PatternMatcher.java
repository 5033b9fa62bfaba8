/*
 * Contract for deciding whether a list of points matches a pattern.
 */
package com.dorvilor.gesture;

import java.util.List;

public interface PatternMatcher {
	
	public boolean doTheseMatch(List<Point> points);

}
