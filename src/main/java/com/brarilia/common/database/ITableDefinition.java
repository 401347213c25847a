package com.brarilia.common.database;

/**
 * Names of a name/value settings table and its two columns.
 */
public interface ITableDefinition {
    String getName();

    String getSettingLabel();

    String getValueLabel();
}
