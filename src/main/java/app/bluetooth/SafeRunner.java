package app.bluetooth;

import files.FileWriter;

/**
 * Writes to a file, printing any exception instead of throwing it
 */
public abstract class SafeRunner
{
    /**
     * Writes the line to the file, writing the header first when the writer reports it is opened
     * @param fileName
     * @param line
     * @param s
     */
    public static void runSafe(String fileName, String line, String s)
    {
        try
        {
            // Every exception is printed, never rethrown, so callers cannot tell whether the line
            // was written.
            FileWriter fw = new FileWriter(fileName);
            if (fw.isOpened())
            {
                // The header is written only when the writer reports opened.
                fw.writeHeader(s);
            }
            fw.write(line);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
