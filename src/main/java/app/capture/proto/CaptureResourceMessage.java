package app.capture.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MapEntryLite;
import com.google.protobuf.MapFieldLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.WireFormat;

import java.util.Map;

public final class CaptureResourceMessage extends
        GeneratedMessageLite implements
        MessageLiteOrBuilder {
    private CaptureResourceMessage() {
    }

    private int resourceCase_ = 0;
    private Object resource_;

    public static final int BITMAPRESOURCE_FIELD_NUMBER = 1;
    public static final int WEBPRESOURCE_FIELD_NUMBER = 4;
    public static final int TOTALCAPTURETIME_FIELD_NUMBER = 2;
    private double totalCaptureTime_;

    private void setTotalCaptureTime(double value) {
        totalCaptureTime_ = value;
    }

    private void setWebResource(
            BitmapMapResource value) {
        value.getClass();
        resource_ = value;
        resourceCase_ = 4;
    }

    private static final CaptureResourceMessage DEFAULT_INSTANCE;

    static {
        DEFAULT_INSTANCE = new CaptureResourceMessage();
        GeneratedMessageLite.registerDefaultInstance(
                CaptureResourceMessage.class, DEFAULT_INSTANCE);
    }

    public static CaptureResourceBuilder newBuilder() {
        return (CaptureResourceBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    @Override
    protected final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new CaptureResourceMessage();
            }
            case NEW_BUILDER: {
                return new CaptureResourceBuilder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[]{
                        "resource_",
                        "resourceCase_",
                        BitmapResource.class,
                        "totalCaptureTime_",
                        BitmapMapResource.class
                };
                String info = "\u0000\u0003\u0001\u0000\u0001\u0004\u0003\u0000\u0000\u0000\u0001<\u0000\u0002\u0000\u0004<\u0000";
                return GeneratedMessageLite.newMessageInfo(
                        DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (CaptureResourceMessage.class) {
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

    public static final class CaptureResourceBuilder extends
            Builder implements
            MessageLiteOrBuilder {
        private CaptureResourceBuilder() {
            super(DEFAULT_INSTANCE);
        }

        public CaptureResourceBuilder setTotalCaptureTime(double value) {
            copyOnWrite();
            ((CaptureResourceMessage) this.instance).setTotalCaptureTime(value);
            return this;
        }

        public CaptureResourceBuilder setWebResource(BitmapMapResource.BitmapMapBuilder builderForValue) {
            copyOnWrite();
            ((CaptureResourceMessage) this.instance).setWebResource((BitmapMapResource) builderForValue.build());
            return this;
        }

    }

    public static final class BitmapResource extends
            GeneratedMessageLite implements
            MessageLiteOrBuilder {
        private BitmapResource() {
        }

        public static final int CONTENTS_FIELD_NUMBER = 1;
        private ByteString contents_ =
                ByteString.EMPTY;

        private void setContents(ByteString value) {
            value.getClass();
            contents_ = value;
        }

        public static final int WIDTH_FIELD_NUMBER = 2;
        private int width_;
        public static final int HEIGHT_FIELD_NUMBER = 3;
        private int height_;
        public static final int DENSITY_FIELD_NUMBER = 4;
        private int density_;
        private static final BitmapResource DEFAULT_INSTANCE;

        static {
            DEFAULT_INSTANCE = new BitmapResource();
            GeneratedMessageLite.registerDefaultInstance(
                    BitmapResource.class, DEFAULT_INSTANCE);
        }

        public static BitmapResource defaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static BitmapResourceBuilder newBuilder() {
            return (BitmapResourceBuilder) DEFAULT_INSTANCE.createBuilder();
        }

        @Override
        protected final Object dynamicMethod(
                MethodToInvoke method,
                Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new BitmapResource();
                }
                case NEW_BUILDER: {
                    return new BitmapResourceBuilder();
                }
                case BUILD_MESSAGE_INFO: {
                    Object[] objects = new Object[]{
                            "contents_",
                            "width_",
                            "height_",
                            "density_"
                    };
                    String info = "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0000\u0000\u0001\n\u0002\u0004\u0003\u0004\u0004\u0004";
                    return GeneratedMessageLite.newMessageInfo(
                            DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    Parser parser = PARSER;
                    if (parser == null) {
                        synchronized (BitmapResource.class) {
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

        public static final class BitmapResourceBuilder extends
                Builder implements
                MessageLiteOrBuilder {
            private BitmapResourceBuilder() {
                super(DEFAULT_INSTANCE);
            }

            public BitmapResourceBuilder setContents(ByteString value) {
                copyOnWrite();
                ((BitmapResource) this.instance).setContents(value);
                return this;
            }

        }
    }

    public static final class BitmapMapResource extends
            GeneratedMessageLite implements
            MessageLiteOrBuilder {
        private BitmapMapResource() {
        }

        public static final int BITMAPS_FIELD_NUMBER = 1;
        private MapFieldLite bitmaps_;

        private Map mutableBitmapsMap() {
            return ensureMutableBitmaps();
        }

        private abstract static class BitmapMapDefaults {
            static final MapEntryLite bitmapsEntry =
                    MapEntryLite.newDefaultInstance(
                            WireFormat.FieldType.UINT32,
                            0,
                            WireFormat.FieldType.MESSAGE,
                            BitmapResource.defaultInstance()
                    );
        }

        private MapFieldLite ensureMutableBitmaps() {
            if (!bitmaps_.isMutable()) {
                bitmaps_ =
                        bitmaps_.mutableCopy();
            }
            return bitmaps_;
        }

        private static final BitmapMapResource DEFAULT_INSTANCE;

        static {
            DEFAULT_INSTANCE = new BitmapMapResource();
            GeneratedMessageLite.registerDefaultInstance(
                    BitmapMapResource.class, DEFAULT_INSTANCE);
        }

        public static BitmapMapBuilder newBuilder() {
            return (BitmapMapBuilder) DEFAULT_INSTANCE.createBuilder();
        }

        @Override
        protected final Object dynamicMethod(
                MethodToInvoke method,
                Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new BitmapMapResource();
                }
                case NEW_BUILDER: {
                    return new BitmapMapBuilder();
                }
                case BUILD_MESSAGE_INFO: {
                    Object[] objects = new Object[]{
                            "bitmaps_",
                            BitmapMapDefaults.bitmapsEntry
                    };
                    String info = "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0001\u0000\u0000\u00012";
                    return GeneratedMessageLite.newMessageInfo(
                            DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    Parser parser = PARSER;
                    if (parser == null) {
                        synchronized (BitmapMapResource.class) {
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

        {
            bitmaps_ = MapFieldLite.emptyMapField();
        }

        public static final class BitmapMapBuilder extends
                Builder implements
                MessageLiteOrBuilder {
            private BitmapMapBuilder() {
                super(DEFAULT_INSTANCE);
            }

            public BitmapMapBuilder putBitmap(
                    int key,
                    BitmapResource value) {
                value.getClass();
                copyOnWrite();
                ((BitmapMapResource) this.instance).mutableBitmapsMap()
                        .put(key, value);
                return this;
            }

        }
    }

}
