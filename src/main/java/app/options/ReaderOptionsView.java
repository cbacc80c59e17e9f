/*
 * Read-only view of reader options: thread-safety and read-only flags and a maximum size.
 */
package app.options;

public interface ReaderOptionsView {
    public boolean isThreadSafe();

    public boolean isReadOnly();

    public int getMaxSize();
}
