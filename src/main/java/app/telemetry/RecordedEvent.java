package app.telemetry;

import com.google.protobuf.GeneratedMessageLite;

/**
 * One recorded event: the element of {@link RecordingBatch#EVENTS_FIELD_NUMBER events}, written to
 * an event batch by its serializer.
 */
public final class RecordedEvent extends
        com.google.protobuf.GeneratedMessageLite<RecordedEvent, RecordedEvent.Builder> implements
        com.google.protobuf.MessageLiteOrBuilder {
    private RecordedEvent() {
  }
  public static final int TIMESTAMP_FIELD_NUMBER = 1;
  private long timestamp_;
  /**
   * Time of the event, in milliseconds since the epoch.
   *
   * <code>int64 timestamp = 1;</code>
   * @param value The timestamp to set.
   */
  private void setTimestamp(long value) {

    timestamp_ = value;
  }
  public static final int DATA_FIELD_NUMBER = 2;
  private java.lang.String data_ = "";
  /**
   * The event's type and the fields it was recorded with, as text.
   *
   * <code>string data = 2;</code>
   */
  private void setData(java.lang.String value) {
    data_ = value;
  }

  public static app.telemetry.RecordedEvent.Builder newBuilder() {
    return (app.telemetry.RecordedEvent.Builder) DEFAULT_INSTANCE.createBuilder();
  }
  @java.lang.Override
  protected final java.lang.Object dynamicMethod(
      MethodToInvoke method,
      java.lang.Object arg0, java.lang.Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new app.telemetry.RecordedEvent();
      }
      case NEW_BUILDER: {
        return new app.telemetry.RecordedEvent.Builder();
      }
      case BUILD_MESSAGE_INFO: {
          java.lang.Object[] objects = new java.lang.Object[] {
            "timestamp_",
            "data_",
          };
          java.lang.String info = "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\u0002\u0002\u0208";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        com.google.protobuf.Parser<app.telemetry.RecordedEvent> parser = PARSER;
        if (parser == null) {
          synchronized (app.telemetry.RecordedEvent.class) {
            parser = PARSER;
            if (parser == null) {
              PARSER = parser =
                  new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<app.telemetry.RecordedEvent>(DEFAULT_INSTANCE);
            }
          }
        }
        return parser;
        }
      case GET_MEMOIZED_IS_INITIALIZED: {
        return (byte) 1;
        }
      case SET_MEMOIZED_IS_INITIALIZED: {
        return null;
        }
    }
    throw new UnsupportedOperationException();
  }

  private static final app.telemetry.RecordedEvent DEFAULT_INSTANCE;
  static {
    RecordedEvent defaultInstance = new RecordedEvent();
    GeneratedMessageLite.registerDefaultInstance(
      RecordedEvent.class, defaultInstance);
    DEFAULT_INSTANCE = defaultInstance;
  }

  private static volatile com.google.protobuf.Parser<RecordedEvent> PARSER;


  public static final class Builder extends
      com.google.protobuf.GeneratedMessageLite.Builder<
        app.telemetry.RecordedEvent, Builder> implements
      com.google.protobuf.MessageLiteOrBuilder {
    private Builder() {
      super(DEFAULT_INSTANCE);
    }

    /**
     * Time of the event, in milliseconds since the epoch.
     *
     * <code>int64 timestamp = 1;</code>
     * @param value The timestamp to set.
     * @return This builder for chaining.
     */
    public Builder setTimestamp(long value) {
      copyOnWrite();
      ((RecordedEvent) instance).setTimestamp(value);
      return this;
    }

    public Builder setData(java.lang.String value) {
      copyOnWrite();
      ((RecordedEvent) instance).setData(value);
      return this;
    }
  }

}
