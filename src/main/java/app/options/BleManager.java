package app.options;

import java.util.Map;

/**
 * Paging values and headers of a reader request.
 */
public interface BleManager {
    public int getOffset();

    public int getLimit();

    public Map getHeaders();
}
