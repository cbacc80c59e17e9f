package messages;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the telemetry SDK's log event message (the SDK core is not served), under the
 * name its caller EventReporter uses: its builder with the fields EventReporter sets. Like a
 * protobuf builder it takes no null; builders holding the same fields are equal.
 */
public final class Card {
    public enum LogLevel {
        WARN
    }

    private Card() {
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

        public Builder setLevel(LogLevel level) {
            return set("level", level);
        }

        public Builder setMessage(String message) {
            return set("message", message);
        }

        public Builder setJson(String json) {
            return set("json", json);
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
            return "Card" + fields;
        }
    }
}
