package com.brarilia.vpn.v2.di;

import kotlin.Metadata;

public abstract interface Injectable {
}
