/*
 * Pairs an integer error code with a message. Both are set only by the one constructor, and getMsg
 * returns the error string.
 */
package com.mineTro.vrcameraphone.model;

public class ErrorResp {
    int code = -1;
    String error;
    public ErrorResp(int code, String error){
        this.code = code;
        this.error = error;

    }
    public String getMsg(){
        return error;
    }
    public int getCode(){
        return code;
    }
}
