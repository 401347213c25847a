/*
 * Host cache access that VpnDb hands out: inserts, and hosts of one type.
 */
package com.brarilia.vpn.v2.repository.local.db;

import com.brarilia.vpn.v2.repository.vo.Host;

import io.reactivex.Single;

import java.util.List;

public interface HostsDao {
   void insertHost(Host host);

   void insertAllHosts(List<Host> hosts);

   Single<List<Host>> queryHosts(String type);
}
