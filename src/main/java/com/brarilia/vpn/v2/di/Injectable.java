/*
 * Marker interface with no methods; implementing it adds no behaviour here.
 */
package com.brarilia.vpn.v2.di;

public interface Injectable {
}
