package com.brarilia.vpn.v2.repository.local.db;

import com.brarilia.vpn.v2.repository.vo.License;

import io.reactivex.Single;

import kotlin.Metadata;

public interface LicenseDao {
   void insertLicense(License license);

   Single<License> getLicense();
}
