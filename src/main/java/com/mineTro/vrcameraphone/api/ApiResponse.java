package com.mineTro.vrcameraphone.api;

/**
 * The outcome of a repository call: the server's data, or the error it ended with (and then no data).
 */
public class ApiResponse<T> {
    private final T rsData;
    private final ErrorCode error;

    public ApiResponse(T rsData) {
        this.rsData = rsData;
        this.error = ErrorCode.NO_ERROR;
    }

    public ApiResponse(ErrorCode error) {
        this.rsData = null;
        this.error = error;
    }

    public T getRsData() {
        return rsData;
    }

    public ErrorCode getError() {
        return error;
    }
}
