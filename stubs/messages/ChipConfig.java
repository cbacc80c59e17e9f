package messages;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the telemetry SDK's exception event message (the SDK core is not served), under
 * the name its caller EventReporter uses: its builder with the fields EventReporter sets. Like a
 * protobuf builder it takes no null; builders holding the same fields are equal.
 */
public final class ChipConfig {
    public enum Platform {
        ANDROID
    }

    private ChipConfig() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final Map<String, Object> fields = new LinkedHashMap<>();

        private Builder() {
        }

        private Builder set(String name, Object value) {
            fields.put(name, Objects.requireNonNull(value, name));
            return this;
        }

        public Builder setPlatform(Platform platform) {
            return set("platform", platform);
        }

        public Builder setExceptionType(String exceptionType) {
            return set("exceptionType", exceptionType);
        }

        public Builder setMessage(String message) {
            return set("message", message);
        }

        public Builder setErrorHash(String errorHash) {
            return set("errorHash", errorHash);
        }

        /** The device the exception happened on (BraveMexCore.getContextData). */
        public Builder setContextData(Map<String, String> contextData) {
            return set("contextData", new LinkedHashMap<>(contextData));
        }

        /** How often the error's hash was seen in this run (BraveMexCore.getHashData). */
        public Builder setHashData(int occurrences) {
            return set("hashData", occurrences);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Builder && fields.equals(((Builder) o).fields);
        }

        @Override
        public int hashCode() {
            return fields.hashCode();
        }

        @Override
        public String toString() {
            return "ChipConfig" + fields;
        }
    }
}
