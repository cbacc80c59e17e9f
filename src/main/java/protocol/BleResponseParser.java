package protocol;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Collects the replies of a TruConnect device in command mode and picks one whole reply out of
 * them. With the response header on, a reply is "R" + code digit + five-digit length + "\r\n" +
 * that many characters, e.g. "R000009\r\nSuccess\r\n".
 */
public class BleResponseParser {
    /**
     * Reply texts by response code; [0] is the good reply.
     */
    public static final String[] responses = {
            "Success"
            , "Command failed"
            , "Parse error"
            , "Unknown command"
            , "Too few args"
            , "Too many args"
            , "Unknown variable or option"
            , "Invalid argument"
    };

    private static final Pattern header = Pattern.compile("R(\\d)(\\d{5})\r\n");

    // text received so far; the caller clears it once a reply parses
    public String receivedData = "";

    /**
     * Returns {value, reply text} for a whole reply, or null while it is still arriving. For a
     * good reply the text is responses[0]; otherwise it is what the device answered. Before the
     * header is on (the lookup steps below 4 set options), a line that is one of the reply texts
     * ends the reply too, and echoed command lines are skipped.
     */
    public String[] parse(int status, String data) {
        if (data == null) return null;
        Matcher m = header.matcher(data);
        if (m.find()) {
            int code = m.group(1).charAt(0) - '0';
            int length = Integer.parseInt(m.group(2));
            if (data.length() < m.end() + length) return null;
            String value = data.substring(m.end(), m.end() + length).trim();
            return new String[] { value, code == 0 ? responses[0] : value };
        }
        if (status < 4) {
            for (String line : data.split("\r\n")) {
                for (String reply : responses) {
                    if (reply.equals(line.trim())) return new String[] { reply, reply };
                }
            }
        }
        return null;
    }
}
