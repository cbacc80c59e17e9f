/*
 * Reader kinds; ReaderConnection gives LLRP its own session path and treats the others alike.
 */
package app.weldalia;

public enum ReaderType {
    LLRP,
    XARRAY,
    XSPAN;
}
