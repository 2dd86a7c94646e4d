/*
 * Parses JSON by delegating to the JsonParser it is built with, so keys follow that parser's
 * naming rule.
 */
package sensors;

/**
 * Reads JSON with the same key mapping as JsonParser.
 */
public class JsonConverter {
    private final JsonParser parser;

    JsonConverter(JsonParser parser) {
        this.parser = parser;
    }

    public <T> T parse(String json, Class<T> type) {
        return parser.fromJson(json, type);
    }
}
