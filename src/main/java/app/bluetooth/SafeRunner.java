package app.bluetooth;

import logging.Logger2;

import java.io.File;

/**
 * Writes to a file, printing any exception instead of throwing it
 */
public abstract class SafeRunner
{
    /**
     * Appends the line to the file, writing the header first when the file is new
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
            boolean isNew = !new File(fileName).exists();
            Logger2 fw = new Logger2();
            fw.open(fileName, true);
            if (fw.isOpened() && isNew)
            {
                // The header is written only into a file this call created.
                fw.write(s);
            }
            fw.write(line);
            fw.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
