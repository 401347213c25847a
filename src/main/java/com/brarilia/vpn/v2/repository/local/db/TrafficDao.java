/*
 * Declares the write and the reactive read for the stored traffic record.
 */
package com.brarilia.vpn.v2.repository.local.db;

import com.brarilia.vpn.v2.repository.vo.Traffic;

import io.reactivex.Single;

public interface TrafficDao {
   void insertTraffic(Traffic traffic);

   Single<Traffic> getTraffic();
}
