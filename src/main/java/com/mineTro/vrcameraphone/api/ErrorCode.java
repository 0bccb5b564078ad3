package com.mineTro.vrcameraphone.api;

import com.google.gson.Gson;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.applications.BaseApplication;
import com.mineTro.vrcameraphone.model.ErrorResp;

import java.io.IOException;

import retrofit2.HttpException;

/**
 * The errors the app tells apart in the repository's answers: the server's error codes
 * ({"code": ..., "error": ...} in an error answer), a refused request (HTTP 401), a failed
 * connection and anything else. getMemo() is the message to show.
 */
public enum ErrorCode {
    NO_ERROR(0, R.string.api_error_unknown),
    NETWORK_ERROR(-1, R.string.err_network),
    UNKNOWN_ERROR(-2, R.string.api_error_unknown),
    INVALID_TOKEN(1003, R.string.err_need_re_login),
    ACCOUNT_EXPIRED(1025, R.string.error_1025),
    ACCOUNT_EXPIRED_401(401, R.string.error_1025),
    UPLOAD_BUILDING_LIMIT(2023, R.string.err_upload_building_limit),
    UPLOAD_PANORAMA_LIMIT(2025, R.string.err_upload_panorama_limit);

    private final int code;
    private final int memo;

    ErrorCode(int code, int memo) {
        this.code = code;
        this.memo = memo;
    }

    public int getCode() {
        return code;
    }

    /** The string resource of the message to show. */
    public int getMemo() {
        return memo;
    }

    public String getMsg() {
        return BaseApplication.getAppContext().getString(memo);
    }

    public static ErrorCode findErrorByThrowable(Throwable e) {
        if (e instanceof HttpException) {
            HttpException http = (HttpException) e;
            try {
                ErrorResp resp = new Gson().fromJson(http.response().errorBody().string(), ErrorResp.class);
                for (ErrorCode error : values()) {
                    if (resp != null && error.code > 0 && error.code == resp.getCode()) {
                        return error;
                    }
                }
            } catch (IOException | RuntimeException notJson) {
                // an answer without the server's error object
            }
            return http.code() == 401 ? ACCOUNT_EXPIRED_401 : UNKNOWN_ERROR;
        }
        return e instanceof IOException ? NETWORK_ERROR : UNKNOWN_ERROR;
    }
}
