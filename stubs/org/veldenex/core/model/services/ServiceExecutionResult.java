// Stand-in for the host CA product: the outcome of one run of a service.
package org.veldenex.core.model.services;

/**
 * The outcome of one run of a worker, with a message.
 */
public class ServiceExecutionResult {

    /** What a run came to. */
    public enum Result {
        SUCCESS, NO_ACTION, FAILURE
    }

    private final Result result;
    private final String message;

    public ServiceExecutionResult(final Result result, final String message) {
        this.result = result;
        this.message = message;
    }

    public Result getResult() { return result; }
    public String getMessage() { return message; }
}
