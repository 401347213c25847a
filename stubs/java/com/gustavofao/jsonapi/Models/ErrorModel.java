// Stand-in for the gustavofao JSON:API library (com.gustavofao:JSONApi, not served): one entry of a document's "errors".
package com.gustavofao.jsonapi.Models;

public class ErrorModel {
    private String status;
    private String title;
    private String detail;

    public String getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }
}
