package com.brarilia.common;

/**
 * Marks a model that is read from or written to JSON with Gson.
 */
public interface GSONModel {
}
