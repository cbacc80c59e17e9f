/*
 * Immutable record of a rejected payload, holding a timestamp and a reason code. Instances come
 * from Builder, whose setters return the builder so calls can be chained before build(). Fields
 * left unset fall back to 0 and REASON_UNKNOWN, the same values DEFAULT holds.
 */
package app.payload;

import com.google.firebase.encoders.proto.ProtoEnum;

public final class PayloadRejection {
  private static final PayloadRejection DEFAULT = newBuilder().build();
  private final long timestamp;
  private final RejectReason reason;

  public static Builder newBuilder() {
    return new Builder();
  }

  /**
   * Package-private, so code outside this package has to go through newBuilder().
   */
  PayloadRejection(long timestamp, RejectReason reason) {
    this.timestamp = timestamp;
    this.reason = reason;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public RejectReason getReason() {
    return reason;
  }

  public static final class Builder {
    private long timestamp = 0L;
    private RejectReason reason = RejectReason.REASON_UNKNOWN;

    Builder() {}

    public PayloadRejection build() {
      return new PayloadRejection(timestamp, reason);
    }

    public Builder setTimestamp(long timestamp) {
      this.timestamp = timestamp;
      return this;
    }

    /**
     * Calling this again replaces the earlier reason; the last value set before build() is the one
     * kept.
     */
    public Builder setReason(RejectReason reason) {
      this.reason = reason;
      return this;
    }
  }

  /**
   * getNumber returns the number written beside each constant, not ordinal(), so keep these numbers
   * when reordering or inserting constants.
   */
  public enum RejectReason implements ProtoEnum {
    REASON_UNKNOWN(0),
    MESSAGE_TOO_OLD(1),
    CACHE_FULL(2),
    PAYLOAD_TOO_BIG(3),
    MAX_RETRIES_REACHED(4),
    INVALID_PAYLOD(5),
    SERVER_ERROR(6);

    private final int code;

    RejectReason(int code) {
      this.code = code;
    }

    @Override
    public int getNumber() {
      return code;
    }
  }
}
