/*
 * Checks how ErrorCode.findErrorByThrowable maps failures. A 403 body's code selects the error
 * (2023, 2025, 1025), and a 401 maps by status even when the body is not JSON. An unmatched code
 * such as 500 gives UNKNOWN_ERROR, and an IOException gives NETWORK_ERROR.
 */
package com.mineTro.vrcameraphone.api;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.HttpException;
import retrofit2.Response;

import org.junit.Test;

public class ErrorCodeTest {
    @Test
    public void serverCodesThenTheStatusThenTheConnectionNameTheError() {
        assertEquals(ErrorCode.UPLOAD_BUILDING_LIMIT, ErrorCode.findErrorByThrowable(http(403, "{\"code\":2023,\"error\":\"limit\"}")));
        assertEquals(ErrorCode.UPLOAD_PANORAMA_LIMIT, ErrorCode.findErrorByThrowable(http(403, "{\"code\":2025,\"error\":\"limit\"}")));
        assertEquals(ErrorCode.ACCOUNT_EXPIRED, ErrorCode.findErrorByThrowable(http(403, "{\"code\":1025,\"error\":\"expired\"}")));
        assertEquals(ErrorCode.ACCOUNT_EXPIRED_401, ErrorCode.findErrorByThrowable(http(401, "not json")));
        assertEquals(ErrorCode.UNKNOWN_ERROR, ErrorCode.findErrorByThrowable(http(500, "{\"code\":500,\"error\":\"x\"}")));
        assertEquals(ErrorCode.NETWORK_ERROR, ErrorCode.findErrorByThrowable(new IOException("refused")));
    }

    /**
     * Builds a Retrofit HttpException from an error Response that carries the status and a
     * JSON-typed body.
     */
    private static HttpException http(int status, String body) {
        return new HttpException(Response.error(status, ResponseBody.create(MediaType.parse("application/json"), body)));
    }
}
