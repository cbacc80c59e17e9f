package app.telemetry;

import com.google.protobuf.GeneratedMessageLite;

import java.util.Map;

public final class CustomEvent extends
        com.google.protobuf.GeneratedMessageLite<CustomEvent, CustomEvent.Builder> implements
        com.google.protobuf.MessageLiteOrBuilder {
    private CustomEvent() {
    this.eventProperties_ = com.google.protobuf.MapFieldLite.emptyMapField();
    this.eventName_ = "";
  }
  public static final int EVENTNAME_FIELD_NUMBER = 1;
  private java.lang.String eventName_;
  /**
   * Name of the custom event.
   *
   * <code>string eventName = 1;</code>
   * @return The eventName.
   */
  public java.lang.String getEventName() {
    return eventName_;
  }
  /**
   * Name of the custom event.
   *
   * <code>string eventName = 1;</code>
   * @param value The eventName to set.
   */
  private void setEventName(
      java.lang.String value) {
    java.lang.Class<?> valueClass = value.getClass();

    eventName_ = value;
  }

  public static final int EVENTPROPERTIES_FIELD_NUMBER = 2;
  private abstract static class EventPropertiesDefaultEntryHolder {
    static final com.google.protobuf.MapEntryLite<
        java.lang.String, app.telemetry.CustomEvent.PropertyValue>
        defaultEntry = com.google.protobuf.MapEntryLite
            .newDefaultInstance(
                com.google.protobuf.WireFormat.FieldType.STRING,
                "",
                com.google.protobuf.WireFormat.FieldType.MESSAGE,
                app.telemetry.CustomEvent.PropertyValue.getDefaultInstance());
  }
  private com.google.protobuf.MapFieldLite<
      java.lang.String, app.telemetry.CustomEvent.PropertyValue> eventProperties_;
  private com.google.protobuf.MapFieldLite<java.lang.String, app.telemetry.CustomEvent.PropertyValue>
  internalGetEventProperties() {
    if (!eventProperties_.isMutable()) {
      eventProperties_ = eventProperties_.mutableCopy();
    }
    return eventProperties_;
  }
  private Map<java.lang.String, app.telemetry.CustomEvent.PropertyValue>
  getMutableEventProperties() {
    return internalGetEventProperties();
  }
  public static app.telemetry.CustomEvent.Builder newBuilder() {
    return (app.telemetry.CustomEvent.Builder) DEFAULT_INSTANCE.createBuilder();
  }
  @java.lang.Override
  protected final java.lang.Object dynamicMethod(
      MethodToInvoke method,
      java.lang.Object arg0, java.lang.Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new app.telemetry.CustomEvent();
      }
      case NEW_BUILDER: {
        return new app.telemetry.CustomEvent.Builder();
      }
      case BUILD_MESSAGE_INFO: {
          java.lang.Object[] objects = new java.lang.Object[] {
            "eventName_",
            "eventProperties_",
            EventPropertiesDefaultEntryHolder.defaultEntry,
          };
          java.lang.String info = "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0001\u0000\u0000\u0001\u0208\u00022";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        com.google.protobuf.Parser<app.telemetry.CustomEvent> parser = PARSER;
        if (parser == null) {
          synchronized (app.telemetry.CustomEvent.class) {
            parser = PARSER;
            if (parser == null) {
              PARSER = parser =
                  new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<app.telemetry.CustomEvent>(DEFAULT_INSTANCE);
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

  private static final app.telemetry.CustomEvent DEFAULT_INSTANCE;
  static {
    CustomEvent defaultInstance = new CustomEvent();
    GeneratedMessageLite.registerDefaultInstance(
      CustomEvent.class, defaultInstance);
    DEFAULT_INSTANCE = defaultInstance;
  }

  private static volatile com.google.protobuf.Parser<CustomEvent> PARSER;

  public static final class PropertyValue extends
      com.google.protobuf.GeneratedMessageLite<PropertyValue, PropertyValue.Builder> implements
      com.google.protobuf.MessageLiteOrBuilder {
    private PropertyValue() {
    this.stringVal_ = emptyProtobufList();
    this.doubleVal_ = emptyDoubleList();
    this.boolVal_ = emptyBooleanList();
  }
    public static final int STRINGVAL_FIELD_NUMBER = 1;
    private com.google.protobuf.Internal.ProtobufList<java.lang.String> stringVal_;
    /**
     * <code>repeated string stringVal = 1;</code>
     * @param values The stringVal to add.
     */
    private void addAllStringVal(
        java.lang.Iterable<java.lang.String> values) {
      ensureStringValIsMutable();
      com.google.protobuf.AbstractMessageLite.addAll(
          values, stringVal_);
    }

    public static final int DOUBLEVAL_FIELD_NUMBER = 2;
    private com.google.protobuf.Internal.DoubleList doubleVal_;
    private int doubleValMemoizedSerializedSize = -1;
    /**
     * <code>repeated double doubleVal = 2;</code>
     * @param values The doubleVal to add.
     */
    private void addAllDoubleVal(
        java.lang.Iterable<? extends java.lang.Double> values) {
      ensureDoubleValIsMutable();
      com.google.protobuf.AbstractMessageLite.addAll(
          values, doubleVal_);
    }

    public static final int BOOLVAL_FIELD_NUMBER = 3;
    private com.google.protobuf.Internal.BooleanList boolVal_;
    private int boolValMemoizedSerializedSize = -1;
    /**
     * <code>repeated bool boolVal = 3;</code>
     * @param values The boolVal to add.
     */
    private void addAllBoolVal(
        java.lang.Iterable<? extends java.lang.Boolean> values) {
      ensureBoolValIsMutable();
      com.google.protobuf.AbstractMessageLite.addAll(
          values, boolVal_);
    }

    private void ensureBoolValIsMutable() {
      com.google.protobuf.Internal.BooleanList tmp = boolVal_;
      if (!tmp.isModifiable()) {
        boolVal_ =
            com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
      }
    }

    private void ensureDoubleValIsMutable() {
      com.google.protobuf.Internal.DoubleList tmp = doubleVal_;
      if (!tmp.isModifiable()) {
        doubleVal_ =
            com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
      }
    }

    private void ensureStringValIsMutable() {
      com.google.protobuf.Internal.ProtobufList<java.lang.String> tmp = stringVal_;
      if (!tmp.isModifiable()) {
        stringVal_ =
            com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
      }
    }

    public static PropertyValue getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    public static app.telemetry.CustomEvent.PropertyValue.Builder newBuilder() {
      return (app.telemetry.CustomEvent.PropertyValue.Builder) DEFAULT_INSTANCE.createBuilder();
    }

    @java.lang.Override
    protected final java.lang.Object dynamicMethod(
        MethodToInvoke method,
        java.lang.Object arg0, java.lang.Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new app.telemetry.CustomEvent.PropertyValue();
        }
        case NEW_BUILDER: {
          return new app.telemetry.CustomEvent.PropertyValue.Builder();
        }
        case BUILD_MESSAGE_INFO: {
            java.lang.Object[] objects = new java.lang.Object[] {
              "stringVal_",
              "doubleVal_",
              "boolVal_",
            };
            java.lang.String info = "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0003\u0000\u0001\u021a\u0002#\u0003*";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<app.telemetry.CustomEvent.PropertyValue> parser = PARSER;
          if (parser == null) {
            synchronized (app.telemetry.CustomEvent.PropertyValue.class) {
              parser = PARSER;
              if (parser == null) {
                PARSER = parser =
                    new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<app.telemetry.CustomEvent.PropertyValue>(DEFAULT_INSTANCE);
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

    private static final app.telemetry.CustomEvent.PropertyValue DEFAULT_INSTANCE;
    static {
      PropertyValue defaultInstance = new PropertyValue();
      GeneratedMessageLite.registerDefaultInstance(
        PropertyValue.class, defaultInstance);
      DEFAULT_INSTANCE = defaultInstance;
    }

    private static volatile com.google.protobuf.Parser<PropertyValue> PARSER;

    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          app.telemetry.CustomEvent.PropertyValue, Builder> implements
        com.google.protobuf.MessageLiteOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }

      /**
       * <code>repeated string stringVal = 1;</code>
       * @param values The stringVal to add.
       * @return This builder for chaining.
       */
      public Builder addAllStringVal(
          java.lang.Iterable<java.lang.String> values) {
        copyOnWrite();
        ((PropertyValue) instance)
            .addAllStringVal(values);
        return this;
      }

      /**
       * <code>repeated double doubleVal = 2;</code>
       * @param values The doubleVal to add.
       * @return This builder for chaining.
       */
      public Builder addAllDoubleVal(
          java.lang.Iterable<? extends java.lang.Double> values) {
        copyOnWrite();
        ((PropertyValue) instance)
            .addAllDoubleVal(values);
        return this;
      }

      /**
       * <code>repeated bool boolVal = 3;</code>
       * @param values The boolVal to add.
       * @return This builder for chaining.
       */
      public Builder addAllBoolVal(
          java.lang.Iterable<? extends java.lang.Boolean> values) {
        copyOnWrite();
        ((PropertyValue) instance)
            .addAllBoolVal(values);
        return this;
      }
    }

  }
  public static final class Builder extends
      com.google.protobuf.GeneratedMessageLite.Builder<
        app.telemetry.CustomEvent, Builder> implements
      com.google.protobuf.MessageLiteOrBuilder {
    private Builder() {
      super(DEFAULT_INSTANCE);
    }

    /**
     * Name of the custom event.
     *
     * <code>string eventName = 1;</code>
     * @return The eventName.
     */
    public java.lang.String getEventName() {
      return ((CustomEvent) instance).getEventName();
    }

    /**
     * Name of the custom event.
     *
     * <code>string eventName = 1;</code>
     * @param value The eventName to set.
     * @return This builder for chaining.
     */
    public Builder setEventName(
        java.lang.String value) {
      copyOnWrite();
      ((CustomEvent) instance).setEventName(value);
      return this;
    }

    public Builder putAllEventProperties(
        java.util.Map<java.lang.String, app.telemetry.CustomEvent.PropertyValue> values) {
      copyOnWrite();
      ((CustomEvent) instance).getMutableEventProperties().putAll(values);
      return this;
    }
  }

}
