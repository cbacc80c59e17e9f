/*
 * Holds one public, mutable static int resource identifier that any code in the program can read
 * or write.
 */
package app.resources;

public abstract class ResourceIds {
    public static int resourceId = 2131951664;
}
