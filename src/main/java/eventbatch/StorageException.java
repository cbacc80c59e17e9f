/*
 * IOException subtype for storage failures, so code that catches IOException also catches it.
 */
package eventbatch;

import java.io.IOException;

public class StorageException extends IOException {
    public StorageException(String message) {
        super(message);
    }

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
