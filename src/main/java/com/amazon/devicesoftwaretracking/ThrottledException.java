package com.amazon.devicesoftwaretracking;

import com.amazon.coral.annotation.AwsErrorType;
import com.amazon.coral.annotation.AwsQueryError;
import com.amazon.coral.annotation.AwsQueryErrorType;
import com.amazon.coral.annotation.AwsSoap11Error;
import com.amazon.coral.annotation.AwsSoap12Error;
import com.amazon.coral.annotation.BsfError;
import com.amazon.coral.annotation.BsfErrorType;
import com.amazon.coral.annotation.Documentation;
import com.amazon.coral.annotation.HttpError;
import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.WrapperType;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

/**
 * This exception is thrown when we throttle
 *
 */
@HttpError(httpCode = 429)
@AwsQueryError(code = "ThrottledException", httpCode = 400, type = AwsQueryErrorType.Sender)
@AwsSoap11Error(code = "ThrottledException", httpCode = 500, type = AwsErrorType.Sender)
@AwsSoap12Error(code = "ThrottledException", httpCode = 400, type = AwsErrorType.Sender)
@Documentation("This exception is thrown when we throttle")
@BsfError(BsfErrorType.BadArgs)
@Shape
@Wrapper({ WrapperType.INPUT, WrapperType.OUTPUT })
@XmlName("ThrottledException")
@XmlNamespace("http://internal.amazon.com/coral/com.amazon.devicesoftwaretracking/")
public class ThrottledException
    extends RuntimeException
{

    // Changing this value stops previously serialized instances from being deserialized.
    private static final long serialVersionUID = -1L;

    /**
     * The number of seconds the client should wait before attempting to
     * reestablish a connection with the server.
     *
     */
    private String retryAfter;

    public ThrottledException() {
        super();
    }

    /**
     * {@inheritDoc}
     */
    public java.lang.String getMessage() {
        return super.getMessage();
    }

    /**
     * The number of seconds the client should wait before attempting to
     * reestablish a connection with the server.
     *
     * @return The number of seconds the client should wait before attempting to
     *         reestablish a connection with the server.
     */
    public String getRetryAfter() {
        // The value is kept as the raw string with no parsing, and it stays null when it was never
        // set.
        return retryAfter;
    }

    /**
     * The number of seconds the client should wait before attempting to
     * reestablish a connection with the server.
     *
     */
    public void setRetryAfter(String retryAfter) {
        this.retryAfter = retryAfter;
    }

    public ThrottledException(Throwable cause) {
        // Calling super() instead of super(cause) keeps getMessage() null rather than making it
        // the cause's toString().
        super();
        // initCause may be called only once. It succeeds here because the no-argument super
        // constructor left the cause unset.
        this.initCause(cause);
    }

    public ThrottledException(String message) {
        super(message);
    }

    public ThrottledException(String message, Throwable cause) {
        // The message is kept as given, and the cause is attached separately, as in the cause-only
        // constructor.
        super(message);
        this.initCause(cause);
    }

}
