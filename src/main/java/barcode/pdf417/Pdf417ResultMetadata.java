/*
 * Mutable holder for a decoded symbol's segment and file details, filled one field at a time
 * through setters; isLastSegment is the only value it reads back.
 */
package barcode.pdf417;

public final class Pdf417ResultMetadata {

  private int segmentIndex;
  private String fileId;
  private boolean lastSegment;
  private String sender;
  private String addressee;
  private String fileName;
  /**
   * The numeric fields from here down start at -1, so one that was never set differs from a real
   * 0; segmentIndex starts at 0 instead.
   */
  private int checksum = -1;
  private long fileSize = -1;
  private long timestamp = -1;
  private int segmentCount = -1;
  private int[] optionalData;

  
  public boolean isLastSegment() {
    return lastSegment;
  }

  public void setAddressee(String addressee) {
    this.addressee = addressee;
  }

  public void setSegmentCount(int segmentCount) {
    this.segmentCount = segmentCount;
  }

  public void setFileId(String fileId) {
    this.fileId = fileId;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public void setFileSize(long fileSize) {
    this.fileSize = fileSize;
  }

  public void setLastSegment(boolean lastSegment) {
    this.lastSegment = lastSegment;
  }

  /**
   * Keeps the caller's array itself, so later changes to that array show through here.
   */
  public void setOptionalData(int[] optionalData) {
    this.optionalData = optionalData;
  }

  public void setChecksum(int checksum) {
    this.checksum = checksum;
  }

  public void setSegmentIndex(int segmentIndex) {
    this.segmentIndex = segmentIndex;
  }

  public void setSender(String sender) {
    this.sender = sender;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }
}
