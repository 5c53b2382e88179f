/*
 * isSuccessful accepts only statuses 200 through 299: 204 passes, while 302, 503 and an unset
 * status fail; content stays null until it is set.
 */
package com.fennoza.server.ServerDeployCli.response;

/**
 * Status and body of one HTTP exchange. The status stays 0 until a response arrives, so a
 * request that never connected is not successful.
 */
public class HttpResponse {

    private int status;
    private String content;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isSuccessful() {
        return status >= 200 && status < 300;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
