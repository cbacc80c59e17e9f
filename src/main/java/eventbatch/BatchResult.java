/*
 * Carries the outcome of a batch operation and, on success, optionally a list of batches, built
 * only through three static factories. The nested ServerResponse pairs a parsed ResponseType with
 * its JSON payload and offers lenient getters that return null instead of throwing when the
 * payload or key is absent or mistyped. ResponseType.parse maps server type strings onto the enum,
 * checking pipe-suffixed FILTERS and RECORDING_CONDITIONS forms before exact names.
 */
package eventbatch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BatchResult {
    private final Outcome status;
    /**
     * Raw list; failure() and success() supply a fresh empty list, while withBatches keeps the
     * caller's list reference as passed.
     */
    private final List batches;
    /**
     * True only for results made by withBatches, so callers can tell an empty included list from
     * no list at all.
     */
    private final boolean batchesIncluded;

    private BatchResult(Outcome outcome, List batches, boolean didIncludeBatches) {
        this.status = outcome;
        this.batches = batches;
        this.batchesIncluded = didIncludeBatches;
    }

  private BatchResult(Outcome outcome) {
    this(outcome, new ArrayList(), false);
  }

    public static BatchResult failure() {
        return new BatchResult(Outcome.Failure);
    }

    public static BatchResult success() {
      return new BatchResult(Outcome.Success);
    }

    /**
     * Always marks the result as a success; whatever list is passed, even null, is what getBatches
     * later returns.
     */
    public static BatchResult withBatches(List batches) {
      return new BatchResult(Outcome.Success, batches, true);
    }

    public List getBatches() {
      return this.batches;
    }

    public boolean isBatchesIncluded() {
      return this.batchesIncluded;
    }

    public boolean isFailure() {
        return this.status == Outcome.Failure;
    }

    public boolean isSuccess() {
        return this.status == Outcome.Success;
    }


    public static enum Outcome {
        Success,
        Failure
    }

    public static class ServerResponse {
        private final ResponseType type;
        private final JSONObject json;

        public ServerResponse(ResponseType type, JSONObject json) {
            this.type = type;
            this.json = json;
        }

        public JSONObject getJson() {
            return json;
        }

        /**
         * Returns null when there is no JSON or when getInt throws, e.g. for a missing key or a
         * non-numeric value, so callers must null-check before unboxing.
         */
        public Integer getInt(String key) {
            if (json != null) {
                try {
                    return json.getInt(key);
                } catch (JSONException ignored) {
                }
            }
            return null;
        }

        /**
         * Reads the sessionIDs array into a set, so repeated IDs collapse: [3, 3, 7] gives {3, 7}.
         * An empty array gives an empty set, but a missing array or any non-integer element makes
         * the whole call return null rather than a partial set.
         */
        public Set<Integer> getSessionIds() {
            if (json != null) {
                try {
                    Set<Integer> ids = new HashSet<>();
                    JSONArray arr = json.getJSONArray("sessionIDs");
                    for (int i = 0; i < arr.length(); i++) {
                        ids.add(arr.getInt(i));
                    }
                    return ids;
                } catch (JSONException ignored) {
                }
            }
            return null;
        }

        /**
         * Same null-on-failure rule as getInt, for string values.
         */
        public String getString(String key) {
            if (json != null) {
                try {
                    return json.getString(key);
                } catch (JSONException ignored) {
                }
            }
            return null;
        }

        public ResponseType getType() {
            return type;
        }

        public enum ResponseType {
            QUOTA_EXCEEDED,
            USER_QUOTA_EXCEEDED,
            APP_QUOTA_EXCEEDED,
            BLOCK_RECORDING,
            PAUSE_RECORDING,
            START_NEW_SESSION,
            SDK_VERSION_BLOCKED,
            DASHBOARD_URL,
            FILTERS,
            RECORDING_CONDITION_THRESHOLD,
            RECORDING_CONDITIONS,
            SESSIONS_TRIGGERED,
            SUSPEND_RECORDING,
            EXTRA_QS_PARAMS;

            public static ResponseType parse(String type) {
                // Prefixed types are matched before the exact names.
                if (type.contains(FILTERS + "|")) {
                    return FILTERS;
                }
                // contains rather than startsWith, so the pipe-suffixed name may appear anywhere
                // in the string, e.g. "RECORDING_CONDITIONS|abc".
                if (type.contains(RECORDING_CONDITIONS + "|")) {
                    return RECORDING_CONDITIONS;
                }
                switch (type) {
                    case "QUOTA_EXCEEDED":
                    // The mobile-specific name is folded into the general quota type.
                    case "MOBILE_QUOTA_EXCEEDED":
                        return QUOTA_EXCEEDED;
                    case "APP_QUOTA_EXCEEDED":
                        return APP_QUOTA_EXCEEDED;
                    case "USER_QUOTA_EXCEEDED":
                        return USER_QUOTA_EXCEEDED;
                    case "BLOCK_RECORDING":
                        return BLOCK_RECORDING;
                    case "PAUSE_RECORDING":
                        return PAUSE_RECORDING;
                    case "START_NEW_SESSION":
                        return START_NEW_SESSION;
                    case "SDK_VERSION_BLOCKED":
                        return SDK_VERSION_BLOCKED;
                    case "DASHBOARD_URL":
                        return DASHBOARD_URL;
                    case "RECORDING_CONDITION_THRESHOLD":
                        return RECORDING_CONDITION_THRESHOLD;
                    case "SESSIONS_TRIGGERED":
                        return SESSIONS_TRIGGERED;
                    case "SUSPEND_RECORDING":
                        return SUSPEND_RECORDING;
                    case "EXTRA_QS_PARAMS":
                        return EXTRA_QS_PARAMS;
                    // Unknown strings, and a bare FILTERS or RECORDING_CONDITIONS without the
                    // pipe, have no case here and yield null, so callers must handle a null type.
                    default:
                        return null;
                }
            }
        }
    }
}
