package app.telemetry;

import com.google.protobuf.GeneratedMessageLite;

public final class RecordingBatch extends
        com.google.protobuf.GeneratedMessageLite<RecordingBatch, RecordingBatch.Builder> implements
        com.google.protobuf.MessageLiteOrBuilder {
    private RecordingBatch() {
    this.events_ = emptyProtobufList();
    this.appID_ = "";
    this.recordingID_ = "";
    this.visitedURLs_ = emptyProtobufList();
  }
  public static final int EVENTS_FIELD_NUMBER = 1;
  private com.google.protobuf.Internal.ProtobufList<RecordedEvent> events_;
  /**
   * <code>repeated RecordedEvent events = 1;</code>
   */
  private void addEvent(RecordedEvent value) {
  value.getClass();
  ensureEventsIsMutable();
    events_.add(value);
  }

  public static app.telemetry.RecordingBatch.Builder newBuilder() {
    return (app.telemetry.RecordingBatch.Builder) DEFAULT_INSTANCE.createBuilder();
  }

  public static final int APPID_FIELD_NUMBER = 2;
  /**
   * <code>string appID = 2;</code>
   */
  private java.lang.String appID_;

  public static final int RECORDINGID_FIELD_NUMBER = 3;
  /**
   * <pre>
   * Identifies the recording this batch is from.
   * </pre>
   *
   * <code>string recordingID = 3;</code>
   */
  private java.lang.String recordingID_;

  public static final int VISITEDURLS_FIELD_NUMBER = 4;
  /**
   * <code>repeated string visitedURLs = 4;</code>
   */
  private com.google.protobuf.Internal.ProtobufList<java.lang.String> visitedURLs_;
  private void ensureEventsIsMutable() {
    com.google.protobuf.Internal.ProtobufList<RecordedEvent> tmp = events_;
    if (!tmp.isModifiable()) {
      events_ =
          com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
    }
  }

  @java.lang.Override
  protected final java.lang.Object dynamicMethod(
      MethodToInvoke method,
      java.lang.Object arg0, java.lang.Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new app.telemetry.RecordingBatch();
      }
      case NEW_BUILDER: {
        return new app.telemetry.RecordingBatch.Builder();
      }
      case BUILD_MESSAGE_INFO: {
          java.lang.Object[] objects = new java.lang.Object[] {
            "events_",
            app.telemetry.RecordedEvent.class,
            "appID_",
            "recordingID_",
            "visitedURLs_",
          };
          java.lang.String info = "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0002\u0000\u0001\u001b\u0002\u0208\u0003\u0208\u0004\u021a";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        com.google.protobuf.Parser<app.telemetry.RecordingBatch> parser = PARSER;
        if (parser == null) {
          synchronized (app.telemetry.RecordingBatch.class) {
            parser = PARSER;
            if (parser == null) {
              PARSER = parser =
                  new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<app.telemetry.RecordingBatch>(DEFAULT_INSTANCE);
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

  private static final app.telemetry.RecordingBatch DEFAULT_INSTANCE;
  static {
    RecordingBatch defaultInstance = new RecordingBatch();
    GeneratedMessageLite.registerDefaultInstance(
      RecordingBatch.class, defaultInstance);
    DEFAULT_INSTANCE = defaultInstance;
  }

  private static volatile com.google.protobuf.Parser<RecordingBatch> PARSER;

  public static final class Builder extends
      com.google.protobuf.GeneratedMessageLite.Builder<
        app.telemetry.RecordingBatch, Builder> implements
      com.google.protobuf.MessageLiteOrBuilder {
    private Builder() {
      super(DEFAULT_INSTANCE);
    }

    /**
     * <code>repeated RecordedEvent events = 1;</code>
     */
    public Builder addEvents(
        app.telemetry.RecordedEvent value) {
      copyOnWrite();
      ((RecordingBatch) instance).addEvent(value);
      return this;
    }
  }

}
