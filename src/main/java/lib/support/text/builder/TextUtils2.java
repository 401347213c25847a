package lib.support.text.builder;

/**
 * Building query strings: a value, the separator, then the name of the next parameter.
 */
public final class TextUtils2 {

    private TextUtils2() {
    }

    public static StringBuilder appendParam(StringBuilder builder, String value, char separator, String nextName) {
        return builder.append(value).append(separator).append(nextName);
    }
}
