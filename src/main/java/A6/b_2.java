package A6;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.detector.MathUtils;

/**
 * Finds the four corners of a region of black pixels in a bit matrix by growing a rectangle
 * outwards from a starting square until none of its edges contains a black pixel.
 */
public final class b_2 {

  // the image being searched
  private final BitMatrix a;

  // image height
  private final int b;
  // image width
  private final int c;

  // initial left, right, top and bottom edges of the starting square
  private final int d;
  private final int e;
  private final int g;
  private final int f;


  public b_2(BitMatrix image) throws NotFoundException {
    // Starting square is 10 pixels wide, centred at half the width and half the height.
    this(image, 10, image.getWidth() / 2, image.getHeight() / 2);
  }


  public b_2(BitMatrix image, int initialSize, int x, int y)
      throws NotFoundException {

    this.a = image;
    b = image.getHeight();
    c = image.getWidth();
    // With initialSize 10 and x 50, the left edge is 45 and the right edge 55, so the square spans
    // 11 pixels inclusive.
    int halfsize = initialSize / 2;
    d = x - halfsize;
    e = x + halfsize;
    g = y - halfsize;
    f = y + halfsize;

    // The starting square must lie fully inside the image, otherwise nothing is searched.
    if (g < 0 || d < 0 || f >= b || e >= c) {
      throw NotFoundException.getNotFoundInstance();
    }

  }


  /**
   * Takes the corners as bottomRight, bottomLeft, topRight, topLeft but returns them as topLeft,
   * bottomLeft, topRight, bottomRight.
   */
  private ResultPoint[] a(ResultPoint bottomRight, ResultPoint bottomLeft,
      ResultPoint topRight, ResultPoint topLeft) {

    float bottomRightX = bottomRight.getX();
    float bottomRightY = bottomRight.getY();
    float bottomLeftX = bottomLeft.getX();
    float bottomLeftY = bottomLeft.getY();
    float topRightX = topRight.getX();
    float topRightY = topRight.getY();
    float topLeftX = topLeft.getX();
    float topLeftY = topLeft.getY();

    // The branch depends only on whether the bottom right corner lies left of half the image
    // width.
    if (bottomRightX < ((float) c / 2.0f)) {
      // Each corner is moved by one pixel; the direction depends on which half of the
      // image the bottom right corner lies in.

        return new ResultPoint[]{new ResultPoint(topLeftX - 1.0f, topLeftY + 1.0f),
            new ResultPoint(bottomLeftX + 1.0f, bottomLeftY + 1.0f),
            new ResultPoint(topRightX - 1.0f, topRightY - 1.0f),
            new ResultPoint(bottomRightX + 1.0f, bottomRightY - 1.0f)};

    } else {
        return new ResultPoint[]{new ResultPoint(topLeftX + 1.0f, topLeftY + 1.0f),
            new ResultPoint(bottomLeftX + 1.0f, bottomLeftY - 1.0f),
            new ResultPoint(topRightX - 1.0f, topRightY + 1.0f),
            new ResultPoint(bottomRightX - 1.0f, bottomRightY - 1.0f)};
    }
  }


  /**
   * Checks whether any pixel on a horizontal or vertical line segment of the image is black.
   *
   * @param start first coordinate along the line
   * @param end last coordinate along the line (inclusive)
   * @param fixed the row of a horizontal line or the column of a vertical line
   * @param isHorizontal if true, then the scan is a line on horizontal, if false, then a line on vertical
   * @return true if any blacks were detected on the given line.
   */
  private boolean b(int start, int end, int fixed, boolean isHorizontal) {
    // Both bounds are inclusive; start is advanced as the scan runs.
    if (isHorizontal) {
      while (start <= end) {
        if (a.get(start++, fixed)) {
          return true;
        }
      }

    } else {
      while (start <= end) {
        if (a.get(fixed, start++)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Samples pixelCount points from the start towards the end and returns the first black one as
   * integer coordinates, or null. The end point itself is never sampled, and when pixelCount is 0
   * nothing is sampled and null is returned.
   */
  private ResultPoint d(float startX, float startY, float endX, float endY) {

    int pixelCount = MathUtils.round(MathUtils.distance(startX, startY, endX, endY));

    float deltaX = (endX - startX) / (float) pixelCount;
    float deltaY = (endY - startY) / (float) pixelCount;

    for (int i = 0; i < pixelCount; i += 1) {

      int x = MathUtils.round(((float) i * deltaX) + startX);
      int y = MathUtils.round(((float) i * deltaY) + startY);
    
      if (a.get(x, y)) {
        return new ResultPoint(x, y);
      }

    }

    return null;

  }

  public ResultPoint[] c() throws NotFoundException {

    // Start from the starting square and gradually expand outwards until every edge is clear,
    // identified by the fact that there are no black pixels on that edge

    int left = d;
    int right = e;
    int top = g;
    int bottom = f;
    boolean sizeExceeded = false;
    boolean blackFoundOnRight = false;
    boolean blackFoundOnBottom = false;
    boolean blackFoundOnLeft = false;
    boolean blackFoundOnTop = false;
    boolean hasChanged = true;

    // Moving one edge lengthens the others, so all four edges are scanned again until a full pass
    // moves none of them.
    while (hasChanged) {
      hasChanged = false;

      // an edge keeps moving while it has black pixels, or until a first black pixel was met on it
      boolean rightHasBlack = true;
      // An edge also moves over white lines until it meets its first black one, then stops on the
      // first white line after that.
      while ((rightHasBlack || !blackFoundOnRight) && right < c) {

        rightHasBlack = b(top, bottom, right, false);
        if (rightHasBlack) {
          right++;
          blackFoundOnRight = true;
          hasChanged = true;
        } else if (!blackFoundOnRight) {
          right++;
        }

      }

      if (right >= c) {
        // run off end
        sizeExceeded = true;
        break;
      }

      boolean bottomHasBlack = true;
      while ((bottomHasBlack || !blackFoundOnBottom) && bottom < b) {
        bottomHasBlack = b(left, right, bottom, true);

        if (bottomHasBlack) {
          bottom++;
          blackFoundOnBottom = true;
          hasChanged = true;
        } else if (!blackFoundOnBottom) {
          bottom++;
        }
      }

      if (bottom >= b) {
        // run off end
        sizeExceeded = true;
        break;
      }


      boolean leftHasBlack = true;
      while ((leftHasBlack || !blackFoundOnLeft) && left >= 0 ) {
        leftHasBlack = b(top, bottom, left, false);

        if (leftHasBlack) {
          left--;
          blackFoundOnLeft = true;
          hasChanged = true;

        } else if (!blackFoundOnLeft) {
          left--;
        }
      }

      if (left < 0) {
        // run off end
        sizeExceeded = true;
        break;
      }


      boolean topHasBlack = true;
      while ((topHasBlack || !blackFoundOnTop) && top >= 0 ) {
        topHasBlack = b(left, right, top, true);

        if (topHasBlack) {
          top--;
          hasChanged = true;
          blackFoundOnTop = true;
        } else if (!blackFoundOnTop) {
          top--;
        }
      }

      if (top < 0) {
        // run off end
        sizeExceeded = true;
        break;
      }


    }

    // A region touching the image border is rejected.
    if (sizeExceeded) {
      throw NotFoundException.getNotFoundInstance();
    }




    // Next, let each corner crawl inwards along a diagonal until it meets a black pixel

    // The diagonal search is limited by the width of the rectangle
    int size = right - left;


    int i = 1;
    ResultPoint bottomLeft = null;
    // Each step scans a diagonal line cutting off the corner, i pixels along each side, moving
    // inwards as i grows.
    while (bottomLeft == null && i < size) {
      bottomLeft = d(left, bottom - i, left + i, bottom);
      i++;
    }

    if (bottomLeft == null) {
      throw NotFoundException.getNotFoundInstance();
    }

    i = 1;
    ResultPoint topLeft = null;
    while (topLeft == null && i < size) {
      topLeft = d(left, top + i, left + i, top);
      i++;
    }

    if (topLeft == null) {
      throw NotFoundException.getNotFoundInstance();
    }

    i = 1;
    ResultPoint topRight = null;
    while (topRight == null && i < size) {
      topRight = d(right, top + i, right - i, top);
      i++;
    }

    if (topRight == null) {
      throw NotFoundException.getNotFoundInstance();
    }

    i = 1;
    ResultPoint bottomRight = null;
    while (bottomRight == null && i < size) {
      bottomRight = d(right, bottom - i, right - i, bottom);
      i++;
    }

    if (bottomRight == null) {
      throw NotFoundException.getNotFoundInstance();
    }


    // Finally, move each corner by one pixel

    return a(bottomRight, bottomLeft, topRight, topLeft);

  }

}
