package app.decoder;

import java.util.Map;

import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.ReaderException;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;

import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonDecoder;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

/**
 * Every codeword from BleCommand.readCodewords() is corrected in place before decoding; a block
 * that cannot be corrected aborts the whole decode as a ReaderException.
 */
public final class DataDecoder {

  private final ReedSolomonDecoder decoder;

  public DataDecoder() {
    this.decoder = new ReedSolomonDecoder(GenericGF.MAXICODE_FIELD_64);
  }

  /**
   * <p>Runs Reed-Solomon error correction in place over a block of codewords.
   * With interleave 0 every codeword belongs to the block; with 1 only the even
   * positions, with 2 only the odd positions.</p>
   */
  private void correctBlock(byte[] bytes,
                            int dataBlockOffset,
                            int dataBlocksCount,
                            int ecBlocksCount,
                            int interleave) throws ReaderException {
    int skip = interleave == 0 ? 1 : 2;
    int infoSize = dataBlocksCount + ecBlocksCount;

    // Interleaved halves take every second codeword, so each holds half the data and half the EC
    // words; e.g. 68+56 = 124 codewords give a 62-word buffer checked with 56/2 = 28 EC words.
    int[] okBuffer = new int[infoSize / skip];
    for (int i = 0; i < infoSize; i++) {
      if ((interleave == 0) || (i % 2 == (interleave-1))) okBuffer[i/skip] = bytes[i+dataBlockOffset] & 0xff;
    }

    int errCount = ecBlocksCount / skip;
    try {
      decoder.decode(okBuffer, errCount);
    } catch (ReedSolomonException rse) {
      throw ChecksumException.getChecksumInstance();
    }

    // Only data codewords are written back; the corrected EC codewords are not copied into bytes.
    for (int i = 0; i < dataBlocksCount; i++) {
      if ((interleave == 0) || (i % 2 == (interleave-1))) bytes[i+dataBlockOffset] = (byte) okBuffer[i/skip];
    }
  }

  /**
   * <p>Reads the codewords from the given bits, corrects them and decodes the data part
   * according to the mode held in the low four bits of the first codeword.</p>
   */
  public DecoderResult decode(BitMatrix bits, 
                              Map hints) throws ReaderException, FormatException {

    BleCommand bleCommand = new BleCommand(bits);
    byte[] bytes = bleCommand.readCodewords();

	// The primary block must be corrected before the mode is read from the low four bits of
	// bytes[0].
	correctBlock(bytes, 0, 10, 10, 0);
	
	byte[] combinedResult;
	int type = bytes[0] & 0x0F;
    switch (type)  {
	case 5:
		correctBlock(bytes, 20, 68, 56, 1);
        correctBlock(bytes, 20, 68, 56, 2);
        combinedResult = new byte[10+68]; 
        break;
	case 4:
	case 3:
	case 2:
		correctBlock(bytes, 20, 84, 40, 1);
        correctBlock(bytes, 20, 84, 40, 2);
        combinedResult = new byte[10+84]; 
        break;
     default:
        throw FormatException.getFormatInstance();
    }

    System.arraycopy(bytes, 0, combinedResult, 0, 10);
    // Secondary data starts at 20, after the 10 primary EC codewords, which are dropped; e.g. mode
    // 5 yields 10+68 = 78 bytes.
    System.arraycopy(bytes, 20, combinedResult, 10, combinedResult.length - 10);

	return ChipConfig.decode(combinedResult, type);
  }
  
}
