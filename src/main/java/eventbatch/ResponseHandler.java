/*
 * Contract for consuming a JSON response and turning a batch into a BatchResult.
 */
package eventbatch;

import org.json.JSONObject;

public interface ResponseHandler {
    void handleResponse(JSONObject response);

    BatchResult parseBatch(EventBatch batch) throws PersistenceErrors.PersistenceException;
}
