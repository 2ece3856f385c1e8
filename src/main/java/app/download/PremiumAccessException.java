/*
 * Checked exception describing a failed premium-access request: an error type, optional HTTP
 * status and retry-after values, a message, structured error data and an optional cause.
 */
package app.download;

import com.lordedex.app.data.model.PremiumAccessErrorData;

public final class PremiumAccessException extends Exception {

    public final String type;

    public final Integer httpCode;

    /**
     * Boxed, so null means the response gave no retry-after value.
     */
    public final Integer retryAfter;

    /**
     * Holds the same text that is also passed to the superclass as its message.
     */
    public final String message;

    public final PremiumAccessErrorData errorData;

    public PremiumAccessException(String type, Integer httpCode, Integer retryAfter, String message, PremiumAccessErrorData errorData, Exception cause) {
        super(message, cause);
        this.type = type;
        this.httpCode = httpCode;
        this.retryAfter = retryAfter;
        this.message = message;
        this.errorData = errorData;
    }

}
