/*
 * Finds and decodes a PDF417 symbol in a binarized image using zxing's detector and scanning
 * decoder, and returns the first symbol found. decode passes the image and hints to decodeAll with
 * multiple set to false. For each point set the detector reports, decodeAll derives a
 * codeword-width range from those points and decodes the symbol. It then wraps the symbol as a
 * Result that carries its error-correction level and any PDF417 extra metadata. The class keeps no
 * state between calls, so reset has nothing to clear.
 */
package barcode.pdf417;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.pdf417.PDF417ResultMetadata;
import com.google.zxing.pdf417.decoder.PDF417ScanningDecoder;
import com.google.zxing.pdf417.detector.Detector;
import com.google.zxing.pdf417.detector.PDF417DetectorResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Pdf417Reader implements Reader {

  private static final Result[] EMPTY_RESULTS = new Result[0];

  private static Result[] decodeAll(BinaryBitmap image,
                                    Map hints,
                                    boolean multiple)
      throws ChecksumException, FormatException, NotFoundException {
    List<Result> results = new ArrayList();
    PDF417DetectorResult detectorResult = Detector.detect(image, hints, multiple);
    for (ResultPoint[] points : detectorResult.getPoints()) {
      // Indices 4 to 7 of each point set go to the decoder as its four corner points, while the
      // width bounds are derived from all eight points.
      DecoderResult decoderResult = PDF417ScanningDecoder.decode(detectorResult.getBits(), points[4], points[5], points[6], points[7], minWidth(points), maxWidth(points));
      Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points, BarcodeFormat.PDF_417);
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, decoderResult.getECLevel());
      // getOther() is cast straight to zxing's PDF417ResultMetadata. When it is null the extra-metadata
      // key is simply left unset.
      PDF417ResultMetadata pdf417ResultMetadata = (PDF417ResultMetadata) decoderResult.getOther();
      if (pdf417ResultMetadata != null) {
        result.putMetadata(ResultMetadataType.PDF417_EXTRA_METADATA, pdf417ResultMetadata);
      }
      
      results.add(result);
    }
    // A zero-length typed array lets toArray allocate a Result array of the right size; when the
    // detector reports no point sets the array is empty.
    return results.toArray(EMPTY_RESULTS);
  }
  
  /**
   * A missing point yields 0, the lowest width a pair can give, so the max in
   * maxWidth(ResultPoint[]) is decided by the pairs that exist.
   */
  private static int maxWidth(ResultPoint p1, ResultPoint p2) {
    if (p1 == null || p2 == null) {
      return 0;
    }
    return (int) Math.abs(p1.getX() - p2.getX());
  }

  private static int minWidth(ResultPoint p1, ResultPoint p2) {
    if (p1 == null || p2 == null) {
      return Integer.MAX_VALUE;
    }
    return (int) Math.abs(p1.getX() - p2.getX());
  }
  
  /**
   * Measures the horizontal span between paired points: 0 to 4 and 1 to 5 are used directly, while
   * 6 to 2 and 7 to 3 are scaled by 17/18 in integer math, multiplying before dividing. A span of
   * 36 therefore counts as 36 * 17 / 18 = 34.
   */
  private static int maxWidth(ResultPoint[] points) {
    return Math.max(Math.max(maxWidth(points[0], points[4]), maxWidth(points[6], points[2]) * 17 / 18),
                    Math.max(maxWidth(points[1], points[5]), maxWidth(points[7], points[3]) * 17 / 18));
  }

  private static int minWidth(ResultPoint[] points) {
    return Math.min(Math.min(minWidth(points[0], points[4]), minWidth(points[6], points[2]) * 17 / 18),
                    Math.min(minWidth(points[1], points[5]), minWidth(points[7], points[3]) * 17 / 18));
  }

  @Override
  public void reset() {
  }

  @Override
  public Result decode(BinaryBitmap image) throws ChecksumException, FormatException, NotFoundException {
    return decode(image, null);
  }

  @Override
  public Result decode(BinaryBitmap image, Map hints) throws ChecksumException, FormatException, NotFoundException {
    Result[] result = decodeAll(image, hints, false);
    // Finding no symbol is reported as NotFoundException rather than as a null result.
    if (result.length == 0 || result[0] == null) {
      throw NotFoundException.getNotFoundInstance();
    }
    return result[0];
  }
}
