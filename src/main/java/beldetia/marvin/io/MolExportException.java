package beldetia.marvin.io;

import java.io.IOException;

/**
 * A molecule or image could not be exported.
 */
public class MolExportException extends IOException {

    /**
     * As an IOException, it is also caught by callers that catch IOException.
     */
    public MolExportException(String message) {
        super(message);
    }
}
