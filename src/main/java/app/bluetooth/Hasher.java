package app.bluetooth;

import java.nio.charset.StandardCharsets;

/**
 * Text conversions
 */
public abstract class Hasher
{
    /**
     * Passes the text through UTF-8: what cannot be encoded (a lone surrogate) becomes '?', so
     * the result's UTF-8 bytes stand for it exactly. Valid text is returned unchanged.
     *
     * @param text
     * @return the converted text, "" for null
     */
    public static String convertToUtf8(String text)
    {
        if (text == null)
        { return ""; }
        return new String(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
    }
}
