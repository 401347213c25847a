/*
 * Declares how a key pair is stored and read as a Security record; both calls are synchronous.
 */
package com.brarilia.vpn.v2.repository.local.db;

import com.brarilia.vpn.v2.repository.vo.Security;

public interface SecurityDao {
   void insertKeypair(Security keypair);

   Security getKeyPair();
}
