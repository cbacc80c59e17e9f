package app.capture.proto;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

public final class AvailabilityMessage extends
        GeneratedMessageLite implements
        MessageLiteOrBuilder {
    private AvailabilityMessage() {
    }

    public static final int ISAVAILABLE_FIELD_NUMBER = 1;
    private boolean isAvailable_;

    private void setIsAvailable(boolean value) {
        isAvailable_ = value;
    }

    private static final AvailabilityMessage DEFAULT_INSTANCE;

    static {
        DEFAULT_INSTANCE = new AvailabilityMessage();
        GeneratedMessageLite.registerDefaultInstance(
                AvailabilityMessage.class, DEFAULT_INSTANCE);
    }

    public static AvailabilityBuilder newBuilder() {
        return (AvailabilityBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    @Override
    protected final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new AvailabilityMessage();
            }
            case NEW_BUILDER: {
                return new AvailabilityBuilder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[]{
                        "isAvailable_"
                };
                String info = "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\u0007";
                return GeneratedMessageLite.newMessageInfo(
                        DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (AvailabilityMessage.class) {
                        parser = PARSER;
                        if (parser == null) {
                            PARSER = parser = new GeneratedMessageLite.DefaultInstanceBasedParser(DEFAULT_INSTANCE);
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


    private static volatile Parser PARSER;

    public static final class AvailabilityBuilder extends
            Builder implements
            MessageLiteOrBuilder {
        private AvailabilityBuilder() {
            super(DEFAULT_INSTANCE);
        }

        public AvailabilityBuilder setIsAvailable(boolean value) {
            copyOnWrite();
            ((AvailabilityMessage) this.instance).setIsAvailable(value);
            return this;
        }

    }
}
