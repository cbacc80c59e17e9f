/*
 * Finds a matrix code in a binarized ZXing BitMatrix and samples it into a grid of modules. detect
 * runs a fixed chain: WhiteRectangleDetector gives four rough corners, orderCorners and
 * refineCorners rotate their order by comparing black/white transition counts, findAlignment
 * replaces the fourth corner with an estimate, and expandCorners moves all four outward. The grid
 * size comes from transition counts along two edges, rounded up to even, and GridSampler maps the
 * corners onto that grid. countTransitions is the shared measure behind every step.
 */
package app.detector;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.GridSampler;
import com.google.zxing.common.detector.WhiteRectangleDetector;

public final class PatternDetector {
    private final BitMatrix image;
    private final WhiteRectangleDetector edgeTracer;

    public PatternDetector(BitMatrix image) throws NotFoundException {
        this.image = image;
        edgeTracer = new WhiteRectangleDetector(image);
    }

    private ResultPoint findAlignment(ResultPoint[] patterns) {
        ResultPoint pointA = patterns[0];
        ResultPoint pointB = patterns[1];
        ResultPoint pointC = patterns[2];
        ResultPoint pointD = patterns[3];

        // searchPointD lies just off A toward B and searchPointE just off C toward B, each
        // 1/(4(n+1)+1) of the way along, where n is a transition count; for example, n=3 gives
        // dimension 16 and a step of 1/17.
        int horizontalTransitions = countTransitions(pointA, pointD);
        ResultPoint searchPointD = pointAlongLine(pointA, pointB, (countTransitions(pointB, pointD) + 1) << 2);
        ResultPoint searchPointE = pointAlongLine(pointC, pointB, (horizontalTransitions + 1) << 2);

        int divisorD = countTransitions(searchPointD, pointD) + 1;
        int divisorE = countTransitions(searchPointE, pointD) + 1;
        // Each candidate moves D by a side vector divided by a transition count plus one; for
        // example, a vector (40,0) with 3 transitions moves D by (10,0).
        ResultPoint candidateF = new ResultPoint(pointD.getX() + (pointC.getX() - pointB.getX()) / divisorD,
                                                 pointD.getY() + (pointC.getY() - pointB.getY()) / divisorD);
        ResultPoint candidateG = new ResultPoint(pointD.getX() + (pointA.getX() - pointB.getX()) / divisorE,
                                                 pointD.getY() + (pointA.getY() - pointB.getY()) / divisorE);

        // A candidate outside the image is never returned, and if both are outside the result is
        // null, which detect turns into NotFoundException.
        if (!isInImage(candidateF)) {
            return isInImage(candidateG) ? candidateG : null;
        }
        if (!isInImage(candidateG)) {
            return candidateF;
        }

        // When both fit, the candidate with more total transitions from the two search points
        // wins, and ties go to candidateG.
        return countTransitions(searchPointD, candidateF) + countTransitions(searchPointE, candidateF) >
                countTransitions(searchPointD, candidateG) + countTransitions(searchPointE, candidateG)
                ? candidateF
                : candidateG;
    }

    /**
     * Rotates the corner order so that the side with the fewest transitions runs from the second to the third point.
     */
    private ResultPoint[] orderCorners(ResultPoint[] points) {
        ResultPoint topLeft = points[0];
        ResultPoint topRight = points[1];
        ResultPoint bottomLeft = points[3];
        ResultPoint bottomRight = points[2];

        // Because points[3] and points[2] are read into bottomLeft and bottomRight, the four sides
        // measured are 0-1, 1-3, 3-2 and 2-0, which is the perimeter in order.
        int sideAB = countTransitions(topLeft, topRight);
        int sideBD = countTransitions(topRight, bottomLeft);
        int sideCD = countTransitions(bottomLeft, bottomRight);
        int sideAC = countTransitions(bottomRight, topLeft);

        ResultPoint[] ordered = new ResultPoint[]{bottomRight, topLeft, topRight, bottomLeft};
        // Each later side takes over only when strictly smaller, so ties keep the earlier side;
        // for example, counts 5, 3, 3, 7 select side BD.
        int smallestSide = sideAB;

        if (sideAB > sideBD) {
            ordered[0] = topLeft;
            ordered[1] = topRight;
            ordered[2] = bottomLeft;
            ordered[3] = bottomRight;
            smallestSide = sideBD;
        }
        if (smallestSide > sideCD) {
            ordered[0] = topRight;
            ordered[1] = bottomLeft;
            ordered[2] = bottomRight;
            ordered[3] = topLeft;
            smallestSide = sideCD;
        }
        if (smallestSide > sideAC) {
            ordered[0] = bottomLeft;
            ordered[1] = bottomRight;
            ordered[2] = topLeft;
            ordered[3] = topRight;
        }

        return ordered;
    }

    private ResultPoint[] refineCorners(ResultPoint[] cornerPoints) {
        ResultPoint topLeft = cornerPoints[0];
        ResultPoint topRight = cornerPoints[1];
        ResultPoint bottomLeft = cornerPoints[2];
        ResultPoint bottomRight = cornerPoints[3];

        // n transitions on the 0-3 diagonal give dimension 4(n+1), so each probe sits 1/(4(n+1)+1)
        // along the other diagonal; for example, n=0 gives 1/5.
        int averageCrossing = countTransitions(topLeft, bottomRight) + 1;
        averageCrossing <<= 2;

        ResultPoint leftMidpoint = pointAlongLine(topRight, bottomLeft, averageCrossing);
        ResultPoint topMidpoint = pointAlongLine(bottomLeft, topRight, averageCrossing);

        // A strictly smaller count from the probe near corner 1 keeps the order; otherwise,
        // including ties, the order rotates left by one. The array passed in is overwritten and
        // returned.
        if (countTransitions(leftMidpoint, topLeft) < countTransitions(topMidpoint, bottomRight)) {
            cornerPoints[0] = topLeft;
            cornerPoints[1] = topRight;
            cornerPoints[2] = bottomLeft;
            cornerPoints[3] = bottomRight;
        } else {
            cornerPoints[0] = topRight;
            cornerPoints[1] = bottomLeft;
            cornerPoints[2] = bottomRight;
            cornerPoints[3] = topLeft;
        }
        return cornerPoints;
    }

    private boolean isInImage(ResultPoint point) {
        return point.getX() >= 0.0f && point.getX() < image.getWidth()
                && point.getY() > 0.0f && point.getY() < image.getHeight();
    }

    /**
     * Moves the point one pixel away from the centre on each axis, and a coordinate equal to the
     * centre moves in the positive direction; for example, (10,50) with centre (20,20) becomes
     * (9,51).
     */
    private static ResultPoint pushOutward(ResultPoint point, float centerX, float centerY) {
        float pointX = point.getX();
        float pointY = point.getY();

        float deltaX = pointX < centerX ? pointX - 1 : pointX + 1;
        float deltaY = pointY < centerY ? pointY - 1 : pointY + 1;

        return new ResultPoint(deltaX, deltaY);
    }

    private static BitMatrix sampleGrid(BitMatrix image,
                                        ResultPoint topLeft,
                                        ResultPoint topRight,
                                        ResultPoint bottomRight,
                                        ResultPoint bottomLeft,
                                        int dimensionX,
                                        int dimensionY) throws NotFoundException {
        GridSampler sampler = GridSampler.getInstance();

        // Targets run from 0.5 to dimension-0.5, the centres of the outer modules; the image
        // corners are passed as topLeft, bottomLeft, bottomRight, topRight, so bottomLeft pairs
        // with (maxX, 0.5) and topRight with (0.5, maxY).
        float maxX = dimensionX - 0.5f;
        float maxY = dimensionY - 0.5f;

        return sampler.sampleGrid(image, dimensionX, dimensionY,
                0.5f, 0.5f,
                maxX, 0.5f,
                maxX, maxY,
                0.5f, maxY,
                topLeft.getX(), topLeft.getY(),
                bottomLeft.getX(), bottomLeft.getY(),
                bottomRight.getX(), bottomRight.getY(),
                topRight.getX(), topRight.getY());
    }

    /**
     * Returns the point 1/(dimension+1) of the way from start to end, not the midpoint; for
     * example, (0,0) to (30,0) with dimension 2 gives (10,0).
     */
    private static ResultPoint pointAlongLine(ResultPoint start, ResultPoint end, int dimension) {
        float spanX = end.getX() - start.getX();
        float spanY = end.getY() - start.getY();
        float step = dimension + 1;
        spanX /= step;
        spanY /= step;
        return new ResultPoint(start.getX() + spanX, start.getY() + spanY);
    }

    private ResultPoint[] expandCorners(ResultPoint[] cornerPoints) {
        ResultPoint topLeft = cornerPoints[0];
        ResultPoint topRight = cornerPoints[1];
        ResultPoint bottomLeft = cornerPoints[2];
        ResultPoint bottomRight = cornerPoints[3];

        // The probe steps come from the counts along sides 2-3 and diagonal 0-3, and the probes
        // start near corners 0 and 2, both heading toward corner 1.
        int rowTransitions = countTransitions(bottomLeft, bottomRight) + 1;
        rowTransitions <<= 2;
        ResultPoint leftMidpoint = pointAlongLine(topLeft, topRight, rowTransitions);
        rowTransitions = countTransitions(topLeft, bottomRight) + 1;
        rowTransitions <<= 2;
        ResultPoint topMidpoint = pointAlongLine(bottomLeft, topRight, rowTransitions);

        int transitionTopRight = countTransitions(leftMidpoint, bottomRight) + 1;
        int transitionBottomLeft = countTransitions(topMidpoint, bottomRight) + 1;

        // Each count plus one is rounded up to even: 5 transitions give 6, and 6 transitions give
        // 7, which becomes 8.
        transitionTopRight = (transitionTopRight & 0x1) == 1 ? transitionTopRight + 1 : transitionTopRight;
        transitionBottomLeft = (transitionBottomLeft & 0x1) == 1 ? transitionBottomLeft + 1 : transitionBottomLeft;

        ResultPoint[] expandedPoints = new ResultPoint[4];
        float averageX = (topLeft.getX() + topRight.getX() + bottomLeft.getX() + bottomRight.getX()) / 4.0f;
        float averageY = (topLeft.getY() + topRight.getY() + bottomLeft.getY() + bottomRight.getY()) / 4.0f;

        ResultPoint pushedTopLeft = pushOutward(topLeft, averageX, averageY);
        ResultPoint pushedTopRight = pushOutward(topRight, averageX, averageY);
        ResultPoint pushedBottomLeft = pushOutward(bottomLeft, averageX, averageY);
        ResultPoint pushedBottomRight = pushOutward(bottomRight, averageX, averageY);

        // Each output point starts from its pushed corner, moves 1/(4b+1) along its side, then
        // moves 1/(4t+1) toward its paired corner (0 with 3, 1 with 2), where b and t are the even
        // counts; for example, b=6 gives 1/25.
        int scale = transitionBottomLeft << 2;
        ResultPoint midpointTopLeft = pointAlongLine(pushedTopLeft, pushedTopRight, scale);
        int crossScale = transitionTopRight << 2;
        expandedPoints[0] = pointAlongLine(midpointTopLeft, pushedBottomRight, crossScale);
        expandedPoints[1] = pointAlongLine(pointAlongLine(pushedTopRight, pushedTopLeft, scale), pushedBottomLeft, crossScale);
        expandedPoints[2] = pointAlongLine(pointAlongLine(pushedBottomLeft, pushedBottomRight, scale), pushedTopRight, crossScale);
        expandedPoints[3] = pointAlongLine(pointAlongLine(pushedBottomRight, pushedBottomLeft, scale), pushedTopLeft, crossScale);

        return expandedPoints;
    }

    private int countTransitions(ResultPoint start, ResultPoint end) {
        int startX = (int) start.getX();
        int startY = (int) start.getY();
        int endX = (int) end.getX();
        int endY = (int) end.getY();
        // Steep lines swap axes so the walk takes one step per pixel along the longer axis, and
        // reads swap back to image coordinates.
        boolean steep = Math.abs(endY - startY) > Math.abs(endX - startX);
        if (steep) {
            int temp = startX;
            startX = startY;
            startY = temp;
            temp = endX;
            endX = endY;
            endY = temp;
        }

        int dx = Math.abs(endX - startX);
        int dy = Math.abs(endY - startY);
        int error = -dx / 2;
        int stepX = startX < endX ? 1 : -1;
        int stepY = startY < endY ? 1 : -1;

        // The start pixel seeds the comparison and is read again on the first pass, and the end
        // pixel is never read; pixels W,B,B,W,W from x=0 to x=4 give 2 transitions.
        boolean currentPixel = image.get(steep ? startY : startX, steep ? startX : startY);
        int transitions = 0;
        for (int x = startX, y = startY; x != endX; x += stepX) {
            boolean previousPixel = currentPixel;
            currentPixel = image.get(steep ? y : x, steep ? x : y);
            if (currentPixel != previousPixel) {
                ++transitions;
            }
            error += dy;
            if (error > 0) {
                // Stops when the minor axis would pass its end value.
                if (y == endY) {
                    break;
                }
                y += stepY;
                error -= dx;
            }
        }

        return transitions;
    }

    /**
     * Detects a matrix code in an image.
     *
     * @return {@link DetectorResult} encapsulating struct containing matrix code's bit matrix and corner points
     * @throws NotFoundException if image does not contain matrix code
     */
    public DetectorResult detect() throws NotFoundException {
        ResultPoint[] corners = edgeTracer.detect();
        corners = orderCorners(corners);
        corners = refineCorners(corners);
        ResultPoint alignmentPoint = findAlignment(corners);
        if (alignmentPoint == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        // The computed estimate replaces the fourth detected corner before expansion, and
        // expandCorners then moves all four points.
        corners[3] = alignmentPoint;
        ResultPoint[] expandedCorners = expandCorners(corners);

        ResultPoint topRight = expandedCorners[0];
        ResultPoint topLeft = expandedCorners[1];
        ResultPoint bottomRight = expandedCorners[2];
        ResultPoint bottomLeft = expandedCorners[3];

        // The sizes are the transition counts along 0-3 and 2-3 of the expanded corners plus one,
        // each rounded up to even.
        int dimensionTop = countTransitions(topRight, bottomLeft) + 1;
        int dimensionRight = countTransitions(bottomRight, bottomLeft) + 1;
        if ((dimensionTop & 0x01) == 1) {
            dimensionTop += 1;
        }
        if ((dimensionRight & 0x01) == 1) {
            dimensionRight += 1;
        }

        // Sizes within a 7:4 ratio either way become square at the larger size: 10 and 14 give
        // 14×14 because 40<98 and 56<70, while 8 and 16 stay apart because 4·16=64 is not below
        // 7·8=56.
        if (4 * dimensionTop < 7 * dimensionRight && 4 * dimensionRight < 7 * dimensionTop) {
            dimensionTop = Math.max(dimensionTop, dimensionRight);
            dimensionRight = dimensionTop;
        }

        BitMatrix bits = sampleGrid(image, topRight, topLeft, bottomRight, bottomLeft, dimensionTop, dimensionRight);

        return new DetectorResult(bits, new ResultPoint[]{topRight, topLeft, bottomRight, bottomLeft});
    }

}
