package app.telemetry;

import com.google.protobuf.GeneratedMessageLite;

public final class LogMessage extends
        com.google.protobuf.GeneratedMessageLite<LogMessage, LogMessage.Builder> implements
        com.google.protobuf.MessageLiteOrBuilder {
    private LogMessage() {
    this.message_ = "";
  }
  public static final int MESSAGE_FIELD_NUMBER = 1;
  private java.lang.String message_;
  /**
   * Log message.
   *
   * <code>string message = 1;</code>
   * @param value The message to set.
   */
  private void setMessage(
      java.lang.String value) {
    java.lang.Class<?> valueClass = value.getClass();

    message_ = value;
  }

  public static app.telemetry.LogMessage.Builder newBuilder() {
    return (app.telemetry.LogMessage.Builder) DEFAULT_INSTANCE.createBuilder();
  }
  @java.lang.Override
  protected final java.lang.Object dynamicMethod(
      MethodToInvoke method,
      java.lang.Object arg0, java.lang.Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new app.telemetry.LogMessage();
      }
      case NEW_BUILDER: {
        return new app.telemetry.LogMessage.Builder();
      }
      case BUILD_MESSAGE_INFO: {
          java.lang.Object[] objects = new java.lang.Object[] {
            "message_",
          };
          java.lang.String info = "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\u0208";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        com.google.protobuf.Parser<app.telemetry.LogMessage> parser = PARSER;
        if (parser == null) {
          synchronized (app.telemetry.LogMessage.class) {
            parser = PARSER;
            if (parser == null) {
              PARSER = parser =
                  new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<app.telemetry.LogMessage>(DEFAULT_INSTANCE);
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

  private static final app.telemetry.LogMessage DEFAULT_INSTANCE;
  static {
    LogMessage defaultInstance = new LogMessage();
    GeneratedMessageLite.registerDefaultInstance(
      LogMessage.class, defaultInstance);
    DEFAULT_INSTANCE = defaultInstance;
  }

  private static volatile com.google.protobuf.Parser<LogMessage> PARSER;


  public static final class Builder extends
      com.google.protobuf.GeneratedMessageLite.Builder<
        app.telemetry.LogMessage, Builder> implements
      com.google.protobuf.MessageLiteOrBuilder {
    private Builder() {
      super(DEFAULT_INSTANCE);
    }

    /**
     * Log message.
     *
     * <code>string message = 1;</code>
     * @param value The message to set.
     * @return This builder for chaining.
     */
    public Builder setMessage(
        java.lang.String value) {
      copyOnWrite();
      ((LogMessage) instance).setMessage(value);
      return this;
    }
  }

}
