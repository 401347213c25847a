package com.brarilia.common;

/**
 * Marks a class that Gson reads from or writes to the backend.
 */
public interface GSONModel {
}
