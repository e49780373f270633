/*
 * Holds the body text and status code of one request through plain accessors; the code is 0 and
 * the result null until set.
 */
package com.jalvora.id_270760132013458521.application.util;

public class Response {

    private String result;
    private int responseCode;

    public String getResult() {
        return result;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResult(String s) {
        this.result = s;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

}
