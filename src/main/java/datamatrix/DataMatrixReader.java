/*
 * Reads a Data Matrix symbol from a binary bitmap and returns its text, raw bytes, corner points
 * and metadata. With the PURE_BARCODE hint, the two-argument decode samples the module grid
 * straight from the black pixels through extractPureBits, which gets its module size from
 * findModuleSize. Otherwise a PatternDetector locates and samples the symbol. On both paths the
 * shared Decoder turns the bit grid into a DecoderResult, and its byte segments and error
 * correction level are attached to the Result when present. reset does nothing.
 */
package datamatrix;

import com.google.zxing.datamatrix.decoder.Decoder;

import app.detector.PatternDetector;

import java.util.List;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.ResultPoint;
import com.google.zxing.ChecksumException;
import com.google.zxing.Result;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;

public final class DataMatrixReader implements Reader {

  /**
   * Empty point array shared by every pure-barcode result, since that path locates no corner
   * points.
   */
  private static final ResultPoint[] NO_POINTS = new ResultPoint[0];

  private final Decoder decoder = new Decoder();

  @Override
  public Result decode(BinaryBitmap image)
      throws ChecksumException, FormatException, NotFoundException {
    // Null hints make the PURE_BARCODE check fail, so this call always takes the detector path.
    return decode(image, null);
  }

  @Override
  public Result decode(BinaryBitmap image,
                  Map hints)
      throws ChecksumException, FormatException, NotFoundException {
    DecoderResult decoderResult;
    ResultPoint[] points;
    // Only the presence of the hint key matters; its mapped value is never read.
    if (hints != null && hints.containsKey(DecodeHintType.PURE_BARCODE)) {
      // the image holds nothing but the code, so read the modules directly
      BitMatrix bits = extractPureBits(image.getBlackMatrix());
      decoderResult = decoder.decode(bits);
      points = NO_POINTS;
    } else {
      // The detector finds the symbol in the thresholded image and supplies both the sampled bit
      // grid and the points reported in the Result.
      DetectorResult detectorResult = new PatternDetector(image.getBlackMatrix()).detect();
      decoderResult = decoder.decode(detectorResult.getBits());
      points = detectorResult.getPoints();
    }
    Result result = new Result(
        decoderResult.getText(), decoderResult.getRawBytes(),
        points, BarcodeFormat.DATA_MATRIX);
    // Byte segments and the error correction level are attached as metadata only when the decoder
    // supplied them.
    List byteSegments = decoderResult.getByteSegments();
    if (byteSegments != null) {
      result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
    }
    String ecLevel = decoderResult.getECLevel();
    if (ecLevel != null) {
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
    }
    return result;
  }

  @Override
  public void reset() {
  }

  private static BitMatrix extractPureBits(BitMatrix image) throws NotFoundException {

    // Both calls give the extreme set pixels; null means the image has no black pixel at all, so
    // there is no symbol to read.
    int[] leftTopBlack = image.getTopLeftOnBit();
    int[] rightBottomBlack = image.getBottomRightOnBit();
    if (leftTopBlack == null || rightBottomBlack == null) {
      throw NotFoundException.getNotFoundInstance();
    }

    // The first dark run along the symbol's top edge is taken to be exactly one module wide.
    int moduleSize = findModuleSize(leftTopBlack, image);

    int top = leftTopBlack[1];
    int bottom = rightBottomBlack[1];
    int left = leftTopBlack[0];
    int right = rightBottomBlack[0];

    // Integer division drops partial modules: a black span from x 10 to 89 is 80 pixels, so with a
    // module size of 4 the grid gets 20 columns.
    int matrixWidth = (right - left + 1) / moduleSize;
    int matrixHeight = (bottom - top + 1) / moduleSize;
    if (matrixWidth <= 0 || matrixHeight <= 0) {
      throw NotFoundException.getNotFoundInstance();
    }

    // sample each module at its center
    int nudge = moduleSize / 2;
    top += nudge;
    left += nudge;

    BitMatrix bits = new BitMatrix(matrixWidth, matrixHeight);
    for (int y = 0; y < matrixHeight; y++) {
      int iOffset = top + y * moduleSize;
      for (int x = 0; x < matrixWidth; x++) {
        // With left 10 and module size 4 the nudge is 2, so columns are sampled at x 12, 16, 20
        // and so on, each inside its module.
        if (image.get(left + x * moduleSize, iOffset)) {
          bits.set(x, y);
        }
      }
    }
    return bits;
  }

  // width of the first run of set bits starting at the top-left corner
  private static int findModuleSize(int[] leftTopBlack, BitMatrix image) throws NotFoundException {
    int width = image.getWidth();

    int x = leftTopBlack[0];
    int y = leftTopBlack[1];
    while (x < width && image.get(x, y)) {
      x++;
    }
    // A run that reaches the right edge has no measurable end, so the size is unknown and the
    // symbol is reported as not found.
    if (x == width) {
      throw NotFoundException.getNotFoundInstance();
    }

    int moduleSize = x - leftTopBlack[0];
    if (moduleSize == 0) {
      throw NotFoundException.getNotFoundInstance();
    }

    return moduleSize;
  }

}
