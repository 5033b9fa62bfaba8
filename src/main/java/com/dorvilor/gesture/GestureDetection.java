package com.dorvilor.gesture;

import com.dorvilor.utils.ArtisanDebug;

import java.util.ArrayList;

public class GestureDetection {

		ArrayList<Point> lstPoints;

		public GestureDetection() {
			super();
		}
		
		/**
		 * Fixed sample. detectGesture rejects it at (2,4), because y 4 exceeds the first y of 1
		 * and the x span of 2 is under 100.
		 */
		public ArrayList<Point> populatePoints(){
			lstPoints = new ArrayList<Point>();
			
			lstPoints.add(new Point(1,1));
			lstPoints.add(new Point(2,4));
			lstPoints.add(new Point(3,3));
			lstPoints.add(new Point(3,2));			
			lstPoints.add(new Point(3,1));
			
			return lstPoints;
		}
		
		/**
		 * Checks run in order, and the first failure returns false: drawn left to right, no y
		 * greater than the first point's unless the stroke is wide enough, and both ends at a
		 * similar height. A null list gives false; the list needs at least two points.
		 */
		public boolean detectGesture(ArrayList<Point> lstPoints){
			boolean returnValue = false;
			ArrayList<Point> firstAndLastPoint = null;
			boolean isYGreater = false;
			boolean isMarginGreater = false;
			boolean isValidGesturePath = false;
			if(lstPoints != null){
				firstAndLastPoint = getFirstAndLastPoint(lstPoints);
				
				isValidGesturePath = isValidGesturePath(firstAndLastPoint);
				if(!isValidGesturePath) {
					ArtisanDebug.d("", "Failed because pattern drawn from right to left");
					return false;
				}				
				isYGreater = validateYpointsLesserThanFirstPoint(firstAndLastPoint, lstPoints);
				if(!isYGreater) {
					ArtisanDebug.d("", "Failed because pattern is like U and not like ^");
					return false;
				}				
				isMarginGreater = isFirstAndLastYpointsGreater(firstAndLastPoint);
				if(!isMarginGreater) ArtisanDebug.d("", "Failed because Not complete gesture");
				returnValue = isMarginGreater;
			}
			return returnValue;
		}
		
		private boolean isValidGesturePath(ArrayList<Point> firstLastPoints) {
			boolean retVal = false;
			Point firstPoint = firstLastPoints.get(0); 		// Get first point
			Point lastPoint = firstLastPoints.get(1); 		// Get last point
			double firstX = firstPoint.getX();
			double lastX = lastPoint.getX();
			
			// The last x must be strictly greater, so equal x fails and a vertical stroke is
			// rejected.
			if(firstX == lastX || firstX > lastX) return false;
			else retVal = true;
			
			return retVal;
		}

		private boolean isFirstAndLastYpointsGreater(
				ArrayList<Point> firstLastPoints) {
			boolean retVal = false;
			Point firstPoint = firstLastPoints.get(0); 		// Get first point
			Point lastPoint = firstLastPoints.get(1); 		// Get last point
			double firstY = firstPoint.getY();
			double lastY = lastPoint.getY();
			
			// Equality is handled here because diffOfPlusOrMinus100 excludes a difference of 0.
			if(firstY == lastY) retVal = true;
			
			if(diffOfPlusOrMinus100(firstY, lastY)) retVal =  true;
			return retVal;
		}
		
		private boolean diffOfPlusOrMinus100(double first, double last) {
			double diff = first - last;
			// Strict bounds: firstY 50 with lastY 149 passes (diff -99), but lastY 150 does not.
			if (diff > 0 && diff < 100 || diff < 0 && diff > -100)
				return true;
			return false;
		}

		/**
		 * This method will validate all those points which are less than the first point.
		 * Only the first point has a valid value but we have a problem if in between any point is 
		 * above the origin point 
		 */
		private boolean validateYpointsLesserThanFirstPoint(
				ArrayList<Point> firstLastPoints, ArrayList<Point> allPoints) {
			System.out.println("$$$ first points "+ firstLastPoints);
			System.out.println("$$$ all  points "+ allPoints);			
			boolean isXhasMoreSpace = false;
			boolean retVal = false;
			Point firstPoint = firstLastPoints.get(0); 			// Get first point
			System.out.println("$$$ first Point "+ firstPoint);
			int iter = 0;
			for(Point point:allPoints){
				// Equal y counts as valid; the first greater y stops the loop.
				if(point.getY()<=firstPoint.getY()){
					retVal = true;
				}else{
					ArtisanDebug.e("", " iter "+iter+" firstPoint.getY() "+firstPoint.getY() + " point.getY() "+point.getY());
					retVal = false;
					isXhasMoreSpace = true;
					break;
				}
				iter++;
			}
			
			if(isXhasMoreSpace){
				double firstPointX = 0;
				double lastPointX = 0;
				// If first point's x is not same as last point's x 
				// then there would be some space in x-axis.
				// Accept the path anyway when that space is wide enough.
				firstPointX = firstLastPoints.get(0).getX();
				lastPointX = firstLastPoints.get(1).getX();
				// A width over 100 overrides the y failure, e.g. first x 10 and last x 111 passes.
				if((lastPointX-firstPointX)> 100) retVal = true;
			}
			return retVal;
		}
		
		/**
		 * One point gives a one-element list and none gives an empty one, so callers reading
		 * get(1) need two or more points.
		 */
		private ArrayList<Point> getFirstAndLastPoint(ArrayList<Point> points){
			ArrayList<Point> firstAndLastPoint = new ArrayList<Point>();
			int size = points.size();
			for(int i=0; i<size; i++){
				Point point = null;
				if(i==0){
					point = points.get(i); // Get first Point
					firstAndLastPoint.add(point);					
				}else if(i == (size -1)) {
					point = points.get(i); // Get last point
					firstAndLastPoint.add(point);
					}
			}				
			
			return firstAndLastPoint;
		}
	}
