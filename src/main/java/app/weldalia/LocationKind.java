/*
 * Two-value kind stored in ReaderInfo.kind; no shown code reads it.
 */
package app.weldalia;

public enum LocationKind {
    Direction,
    Location;
}
