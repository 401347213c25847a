// Stand-in for the gustavofao JSON:API library (com.gustavofao:JSONApi, not served): a parsed JSON:API document.
package com.gustavofao.jsonapi.Models;

import java.util.ArrayList;
import java.util.List;

/** The resources of a document's "data" (one or a list) and the entries of its "errors". */
public class JSONApiObject {
    private final List<Resource> data = new ArrayList<>();
    private final List<ErrorModel> errors = new ArrayList<>();

    public List<Resource> getData() {
        return data;
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    public List<ErrorModel> getErrors() {
        return errors;
    }
}
