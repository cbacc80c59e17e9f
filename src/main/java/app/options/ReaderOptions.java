/*
 * Reader size limit and two flags, built only through create because the constructor is private;
 * DEFAULT_OPTIONS sets maxSize to Integer.MAX_VALUE and both flags true.
 */
package app.options;

public class ReaderOptions implements ReaderOptionsView {
    int maxSize;
    boolean readOnly;
    boolean threadSafe;

    public static final ReaderOptionsView DEFAULT_OPTIONS = create(Integer.MAX_VALUE, true, true);

    private ReaderOptions(int maxSize, boolean readOnly, boolean threadSafe) {
        this.maxSize = maxSize;
        this.readOnly = readOnly;
        this.threadSafe = threadSafe;
    }

    public static ReaderOptionsView create(int maxSize, boolean readOnly, boolean threadSafe) {
        return new ReaderOptions(maxSize, readOnly, threadSafe);
    }

    @Override
    public boolean isThreadSafe() {
        return this.threadSafe;
    }

    @Override
    public boolean isReadOnly() {
        return this.readOnly;
    }

    @Override
    public int getMaxSize() {
        return this.maxSize;
    }

    /**
     * Compares all three fields, and only against other ReaderOptions, so another
     * ReaderOptionsView with the same values is not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof ReaderOptions) {
            ReaderOptions other = (ReaderOptions) o;
            return this.maxSize == other.maxSize && this.readOnly == other.readOnly && this.threadSafe == other.threadSafe;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // XORs the flags into bits 22 and 23 (4194304 is 1<<22, 8388608 is 1<<23), so equal
        // objects hash equal; e.g. maxSize 10, read-only, not thread-safe gives 10 ^ 4194304 =
        // 4194314.
        return this.maxSize ^ (this.readOnly ? 4194304 : 0) ^ (this.threadSafe ? 8388608 : 0);
    }
}
