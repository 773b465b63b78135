package com.obvetor.drawable;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Utilities for manipulating and constructing paths
 */
public class PathUtils {

	/** The fraction of the stroke width that the inner arc of {@link #createArcPath} is pulled in by */
	private static final float ADJUST_STROKE_WIDTH = 0.25f;
		
	/**
	 * Creates the path of a partially filled ring with a rounded gap at its bottom. Returns null for 0%.
	 */
	public static Path createArcPath(PointF center, float ringRadius, float percentage, float ringStrokeWidth, float ringStrokeGap, float ringStrokeRadius) {
		// 0% arc has nothing to draw
		if (percentage == 0.0f) {
			// Callers must handle a null path; any nonzero value, even a negative one, goes on to
			// build a path.
			return null;
		}
		
		// Values above 1 are clamped so the arc never spreads past the gap; values below 0 are not
		// clamped.
		percentage = Math.min(1.0f, percentage);
		
		// Stroke width used for the inner arc
		float adjustedStrokeWidth = ringStrokeWidth - ringStrokeWidth * ADJUST_STROKE_WIDTH;
		
		// Set up the outer arc
		float reductionFromBottom = ringStrokeGap / 2.0f + ringStrokeRadius;
		// Half-angle of the gap measured at the ring centre from straight down; asin gives NaN
		// when the gap half-width plus corner radius exceeds the ring radius.
		float arcStartAngle = (float)Math.toDegrees(Math.asin(reductionFromBottom / ringRadius));
		// The usable sweep excludes the gap on both sides, e.g. a 10 degree start angle at 50%
		// gives 0.5 * 340 = 170 degrees.
		float totalOuterArcSpread = percentage * (360.0f - 2.0f * arcStartAngle);

		// Set up the inner arc
		float innerRadius = ringRadius - adjustedStrokeWidth;
		// The inner circle is smaller, so the same straight gap edge meets it at a wider angle
		// than on the outer circle.
		float innerArcStartAngle = (float)Math.toDegrees(Math.asin(reductionFromBottom / innerRadius));
		float totalInnerArcSpread = 0.0f;
		if (percentage == 1.0f) {
			totalInnerArcSpread = percentage * (360.0f - 2.0f * innerArcStartAngle);
		}
		else {
			// The inner arc starts later, at its own start angle, so it is shortened by the
			// difference in order to end at the same absolute angle as the outer arc.
			totalInnerArcSpread = (totalOuterArcSpread + arcStartAngle - innerArcStartAngle);
		}

		// Points of the left side of the gap, on the outer and on the inner circle
		PointF topLine = new PointF(center.x - ringStrokeGap /2 , center.y + (float)(Math.cos(Math.toRadians(arcStartAngle)) * ringRadius));
		// Because the gap edge sits below the centre, y here is increased by the cosine term;
		// Android's y axis points down.
		PointF bottomLine = new PointF(topLine.x - ringStrokeRadius, topLine.y);
		PointF bottomLineCornerBezel = new PointF(topLine.x, topLine.y - ringStrokeRadius);

		PointF innerTopLine = new PointF(center.x - ringStrokeGap /2, center.y + (float)(Math.cos(Math.toRadians(innerArcStartAngle)) * innerRadius));
		PointF innerRadiusRightCornerExternal = new PointF(innerTopLine.x, innerTopLine.y + ringStrokeRadius);
		PointF innerRadiusRightCornerInternal = new PointF(innerTopLine.x - ringStrokeRadius, innerTopLine.y);

		RectF outerArcRect = new RectF();
		outerArcRect.set(center.x - ringRadius, center.y - ringRadius, center.x + ringRadius, center.y + ringRadius);

		RectF innerArcRect = new RectF();
		innerArcRect.set(outerArcRect.left + adjustedStrokeWidth, outerArcRect.top + adjustedStrokeWidth, 
				outerArcRect.right - adjustedStrokeWidth, outerArcRect.bottom - adjustedStrokeWidth);

		PointF outerRightArcEnd, outerRightCorner, innerRightCorner, innerRightArcStart;
		PointF outerRightMagicPoint, innerRightMagicPoint;
		float endAngleDegreesOffset, endAngleDegreesOffsetInner;

		// At 100% the far end of the ring is the mirror of the gap's left edge, so the right side
		// is built by reflecting x about the centre and keeping y.
		if (percentage == 1.0f) {
			// Mirror the left side of the gap onto the right side
			innerRightArcStart = new PointF(center.x + (center.x - innerRadiusRightCornerInternal.x), innerRadiusRightCornerInternal.y);
			innerRightCorner = new PointF(center.x + (center.x - innerRadiusRightCornerExternal.x), innerRadiusRightCornerExternal.y);
			outerRightCorner = new PointF(center.x + (center.x - bottomLineCornerBezel.x), bottomLineCornerBezel.y);
			outerRightArcEnd = new PointF(center.x + (center.x - bottomLine.x), bottomLine.y);
			outerRightMagicPoint = null;
			innerRightMagicPoint = null;
			endAngleDegreesOffset = 0.0f;
			endAngleDegreesOffsetInner = 0.0f;
		}
		else {
			// Angles where the outer and inner arcs end
			float innerEndAngle = totalInnerArcSpread + 90.0f + innerArcStartAngle;
			// The arc end itself serves as the quad control point, so the rounded corner bulges
			// toward the true arc end.
			innerRightMagicPoint = pointArc(center, innerRadius, innerEndAngle);
			float outerEndAngle = totalOuterArcSpread + 90.0f + arcStartAngle;
			outerRightMagicPoint = pointArc(center, ringRadius, outerEndAngle);

			// Angles taken up by the rounded corners at the end of the arcs
			endAngleDegreesOffset = (float)Math.toDegrees(Math.asin(Math.sin(ringStrokeRadius / ringRadius)));
			endAngleDegreesOffsetInner = (float)Math.toDegrees(Math.asin(Math.sin(ringStrokeRadius / innerRadius)));

			outerRightArcEnd = pointArc(center, ringRadius, outerEndAngle - endAngleDegreesOffset);
			outerRightCorner = pointArc(center, ringRadius - ringStrokeRadius, outerEndAngle);
			innerRightCorner = pointArc(center, innerRadius + ringStrokeRadius, innerEndAngle);
			innerRightArcStart = pointArc(center, innerRadius, innerEndAngle - endAngleDegreesOffsetInner);
		}

		// The outline goes corner, gap edge, outer arc forward, end cap, then inner arc backward,
		// so the result is one closed ring shape.
		Path path = new Path();
		path.moveTo(innerRadiusRightCornerInternal.x, innerRadiusRightCornerInternal.y);

		// Draw the corner
		path.quadTo(innerRadiusRightCornerExternal.x, innerRadiusRightCornerInternal.y, innerRadiusRightCornerExternal.x, innerRadiusRightCornerExternal.y);

		// Draw the bottom line
		path.lineTo(bottomLineCornerBezel.x, bottomLineCornerBezel.y);
		// Draw the bottom line corner
		path.quadTo(bottomLineCornerBezel.x, bottomLine.y, bottomLine.x, bottomLine.y);

		// Draw the outer arc of the ring
		path.arcTo(outerArcRect, 90.0f + arcStartAngle, totalOuterArcSpread - endAngleDegreesOffset);

		// Draw the right corner bezel
		path.lineTo(outerRightArcEnd.x, outerRightArcEnd.y);
		if (percentage == 1.0f) {
			path.quadTo(outerRightCorner.x, outerRightArcEnd.y, outerRightCorner.x, outerRightCorner.y);
		}
		else {
			path.quadTo(outerRightMagicPoint.x, outerRightMagicPoint.y, outerRightCorner.x, outerRightCorner.y);
		}

		// Draw the right end of the ring
		path.lineTo(innerRightCorner.x, innerRightCorner.y);
		// Draw the inner right corner
		if (percentage == 1.0f) {
			path.quadTo(innerRightCorner.x, innerRightArcStart.y, innerRightArcStart.x, innerRightArcStart.y);
		}
		else {
			path.quadTo(innerRightMagicPoint.x, innerRightMagicPoint.y, innerRightArcStart.x, innerRightArcStart.y);
		}

		// Draw the inner arc of the ring
		if (percentage == 1.0f) {
			// A negative sweep runs the inner arc back toward the start so the outline does not
			// cross itself.
			path.arcTo(innerArcRect, 90.0f + innerArcStartAngle + totalInnerArcSpread, -totalInnerArcSpread);
		}
		else {
			path.arcTo(innerArcRect, 90.0f + innerArcStartAngle + totalInnerArcSpread - endAngleDegreesOffsetInner,
					-totalInnerArcSpread + endAngleDegreesOffsetInner);
		}

		// Rejoins the starting point exactly so close() does not draw a visible diagonal.
		path.lineTo(innerRadiusRightCornerInternal.x, innerRadiusRightCornerInternal.y);

		path.close();

		return path;
	}
	
	/**
	 * Gets the arc path.
	 * @param center Center point of arc in pixels
	 * @param radius Radius of arc in pixels
	 * @param fraction Value between 0 and 1
	 * @param strokeWidth Width of arc stroke in pixels
	 * @param gapWidth Width of the gap at the bottom of the arc in pixels
	 * @param gapRadius Radius of bezel around the gap
	 * @return The path 
	 */
	public static Path createArc(PointF center, float radius, float fraction, float strokeWidth, float gapWidth, float gapRadius) {
		// From here on gapWidth holds half the gap, measured from the centre line to each edge.
		gapWidth = gapWidth / 2.0f;
		
		// Bottom corners, of gap
		float arcStartAngle = (float)Math.toDegrees(Math.asin(gapWidth / radius));
		// Arc start angle, for the inside of the gap
		float insideArcStartAngle = (float)Math.toDegrees(Math.asin(gapWidth / (radius - strokeWidth)));
		// Used to calculate arc spread
		float totalOuterArcSpread = 360.0f - arcStartAngle * 2.0f;
		// Arc spread for inside of gap
		float totalInnerArcSpread = 360.0f - 2.0f * insideArcStartAngle;
			
		PointF topLine = new PointF(center.x - gapWidth , center.y + radius) ;
		PointF topLineCornerBezel = new PointF(topLine.x + gapRadius, topLine.y - gapRadius);
		PointF innerRadiusCornerExternal = new PointF(topLineCornerBezel.x, topLine.y - strokeWidth + gapRadius);
		PointF innerRadiusCornerInternal = new PointF(topLine.x, topLine.y - strokeWidth);

		PointF bottomLine = new PointF(center.x + gapWidth, topLine.y);
		PointF bottomLineCornerBezel = new PointF(bottomLine.x - gapRadius, topLineCornerBezel.y);
		PointF innerRadiusRightCornerExternal = new PointF(bottomLineCornerBezel.x, innerRadiusCornerExternal.y);
		PointF innerRadiusRightCornerInternal = new PointF(bottomLine.x, innerRadiusCornerInternal.y);

		RectF outerArcRect = new RectF(center.x - radius, center.y - radius, center.x + radius, center.y + radius);
		RectF innerArcRect = new RectF(outerArcRect.left + strokeWidth, outerArcRect.top + strokeWidth, outerArcRect.right - strokeWidth, outerArcRect.bottom - strokeWidth);
		
		// Rotate the right side of the gap to the end of the arc
		PointF outerRightArcEnd = rotate(totalOuterArcSpread * (fraction - 1.0f), bottomLine, center);
		PointF outerRightArcStart = rotate(totalOuterArcSpread * (fraction - 1.0f), bottomLineCornerBezel, center);

		PointF innerRightArcEnd = rotate(totalInnerArcSpread * (fraction - 1.0f), innerRadiusRightCornerExternal, center);
		PointF innerRightArcStart = rotate(totalInnerArcSpread * (fraction - 1.0f), innerRadiusRightCornerInternal, center);

		// Control points of the rotated corners
		PointF innerRightCornerControl = rotate(totalInnerArcSpread * (fraction - 1.0f), new PointF(innerRadiusRightCornerExternal.x, innerRadiusRightCornerInternal.y), center);
		
		PointF outerRightCornerControl = rotate(totalOuterArcSpread * (fraction - 1.0f), new PointF(bottomLineCornerBezel.x, bottomLine.y), center);
		
		Path path = new Path();
		path.moveTo(topLine.x, topLine.y);

		// Outside corner
		path.quadTo(topLineCornerBezel.x, topLine.y, topLineCornerBezel.x, topLineCornerBezel.y);

		// Left side of gap
		path.lineTo(innerRadiusCornerExternal.x, innerRadiusCornerExternal.y);
		path.quadTo(innerRadiusCornerExternal.x, innerRadiusCornerInternal.y, innerRadiusCornerInternal.x, innerRadiusCornerInternal.y);

		// Arc inside
		path.arcTo(innerArcRect, insideArcStartAngle + 90.0f, (360.0f - insideArcStartAngle - insideArcStartAngle) * fraction);

		// Inner corner at the end of the arc
		path.lineTo(innerRightArcStart.x, innerRightArcStart.y);
		path.quadTo(innerRightCornerControl.x, innerRightCornerControl.y, innerRightArcEnd.x, innerRightArcEnd.y);
		
		// End of the arc
		path.lineTo(outerRightArcStart.x, outerRightArcStart.y);
		path.quadTo(outerRightCornerControl.x, outerRightCornerControl.y, outerRightArcEnd.x, outerRightArcEnd.y);
		
		// Arc outside, back to the start
		path.arcTo(outerArcRect, 90.0f - arcStartAngle - totalOuterArcSpread * (1.0f - fraction), -totalOuterArcSpread * fraction);
		
		path.lineTo(topLine.x, topLine.y);

		path.close();
		
		return path;
	}
	
	/**
	 * Creates the path of a full ring with a rounded gap at its bottom.
	 * @param center Center point of the ring in pixels
	 * @param radius Outer radius of the ring in pixels
	 * @param strokeWidth Width of the ring stroke in pixels
	 * @param gapWidth Width of the gap in pixels
	 * @param gapRadius Radius of the rounded corners around the gap
	 * @return The path
	 */
	public static Path createFullArc(PointF center, float radius, float strokeWidth, float gapWidth, float gapRadius) {
		// Half the gap width, a horizontal offset from the centre line.
		float halfGapWidth = gapWidth / 2.0f;

		// Angles between the bottom of the ring and the edges of the gap
		float arcStartAngle = (float)Math.toDegrees(Math.asin(halfGapWidth / radius));
		float insideArcStartAngle = (float)Math.toDegrees(Math.asin(halfGapWidth / (radius - strokeWidth)));

		PointF topLine = new PointF(center.x - halfGapWidth , center.y + radius) ;
		PointF topLineCornerBezel = new PointF(topLine.x + gapRadius, topLine.y - gapRadius);
		PointF innerRadiusCornerExternal = new PointF(topLineCornerBezel.x, topLine.y - strokeWidth + gapRadius);
		PointF innerRadiusCornerInternal = new PointF(topLine.x, topLine.y - strokeWidth);

		PointF bottomLine = new PointF(center.x + halfGapWidth, topLine.y);
		PointF bottomLineCornerBezel = new PointF(bottomLine.x - gapRadius, topLineCornerBezel.y);
		PointF innerRadiusRightCornerExternal = new PointF(bottomLineCornerBezel.x, innerRadiusCornerExternal.y);
		PointF innerRadiusRightCornerInternal = new PointF(bottomLine.x, innerRadiusCornerInternal.y);

		RectF outerArcRect = new RectF(center.x - radius, center.y - radius, center.x + radius, center.y + radius);

		RectF innerArcRect = new RectF(outerArcRect.left + strokeWidth, outerArcRect.top + strokeWidth, outerArcRect.right - strokeWidth, outerArcRect.bottom - strokeWidth);

		Path path = new Path();
		path.moveTo(topLine.x, topLine.y);

		// Outside corner
		path.quadTo(topLineCornerBezel.x, topLine.y, topLineCornerBezel.x, topLineCornerBezel.y);

		// Left side of gap
		path.lineTo(innerRadiusCornerExternal.x, innerRadiusCornerExternal.y);
		path.quadTo(innerRadiusCornerExternal.x, innerRadiusCornerInternal.y, innerRadiusCornerInternal.x, innerRadiusCornerInternal.y);

		// Arc inside
		path.arcTo(innerArcRect, insideArcStartAngle + 90.0f, 360.0f - insideArcStartAngle - insideArcStartAngle);

		// Right side of gap
		path.lineTo(innerRadiusRightCornerInternal.x, innerRadiusRightCornerInternal.y);
		path.quadTo(innerRadiusRightCornerExternal.x, innerRadiusRightCornerInternal.y, innerRadiusRightCornerExternal.x, innerRadiusRightCornerExternal.y);

		path.lineTo(bottomLineCornerBezel.x, bottomLineCornerBezel.y);
		path.quadTo(bottomLineCornerBezel.x, bottomLine.y, bottomLine.x, bottomLine.y);
		
		// Arc outside, back to the start
		path.arcTo(outerArcRect, 90.0f - arcStartAngle, -360.0f + arcStartAngle + arcStartAngle);
		
		path.lineTo(topLine.x, topLine.y);

		path.close();
		
		return path;
	}

	/**
	 * Rotates a point.
	 * @param angle The angle to rotate by, in degrees.
	 * @param pointToRotate Point to rotate
	 * @param rotationOrigin Origin of rotation
	 * @return The new point
	 */
	public static PointF rotate(float angle, PointF pointToRotate, PointF rotationOrigin) {
		// Standard 2D rotation about the origin point; with y pointing down, a positive angle
		// turns clockwise on screen.
		double radAngle = Math.toRadians(angle);
		double sinAngle = Math.sin(radAngle);
		double cosAngle = Math.cos(radAngle);
		float dx = pointToRotate.x - rotationOrigin.x;
		float dy = pointToRotate.y - rotationOrigin.y;
		double drx = (double)dx;
		double dry = (double)dy;
		float newX = (float)(drx * cosAngle - dry * sinAngle) + rotationOrigin.x;
		float newY = (float)(drx * sinAngle + dry * cosAngle) + rotationOrigin.y;
		return new PointF(newX, newY);
	}
	
	/**
	 * Returns the point on a circle around the given center at the given angle, in degrees.
	 */
	public static PointF pointArc(PointF center, float radius, float degrees) {
		// 0 degrees is +x and 90 is straight down on screen, matching the arcTo angles used above.
		double radian = Math.toRadians(degrees);
		return new PointF((float)(center.x + radius * Math.cos(radian)),
				(float)(center.y + radius * Math.sin(radian)));
	}
}
