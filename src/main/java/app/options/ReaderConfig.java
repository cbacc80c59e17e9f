/*
 * Holds final paging values, a ReaderOptionsView and a header Map, and returns offset, limit and
 * headers through the BleManager methods it implements.
 */
package app.options;

import java.util.Map;

public class ReaderConfig implements BleManager {
    private final int limit;
    private final int offset;
    private final int pageSize;
    private final ReaderOptionsView policy;
    /**
     * The map is stored as passed and getHeaders returns that same reference, so later changes by
     * the caller show through.
     */
    private final Map headers;

    public ReaderConfig(int limit, int offset, int pageSize, ReaderOptionsView policy, Map headers) {
        this.limit = limit;
        this.offset = offset;
        this.pageSize = pageSize;
        this.policy = policy;
        this.headers = headers;
    }

    @Override
    public int getOffset() {
        return this.offset;
    }

    @Override
    public int getLimit() {
        return this.limit;
    }

    @Override
    public Map getHeaders() {
        return this.headers;
    }
}
