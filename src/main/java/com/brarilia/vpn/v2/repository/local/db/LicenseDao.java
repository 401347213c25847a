/*
 * Declares the write and the reactive read for the stored license record.
 */
package com.brarilia.vpn.v2.repository.local.db;

import com.brarilia.vpn.v2.repository.vo.License;

import io.reactivex.Single;

public interface LicenseDao {
   void insertLicense(License license);

   Single<License> getLicense();
}
