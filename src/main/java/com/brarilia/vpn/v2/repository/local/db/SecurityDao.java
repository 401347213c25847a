package com.brarilia.vpn.v2.repository.local.db;

import com.brarilia.vpn.v2.repository.vo.Security;

import kotlin.Metadata;

@Metadata(
   mv = {1, 1, 15},
   d1 = {"\0\u0018\n\u0002\u0018\u0002\n\u0002\u0010\0\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0010\u0002\n\u0002\b\u0002\bg\u0018\u00002\u00020\u0001J\b\u0010\u0002\u001a\u00020\u0003H'J\u0010\u0010\u0004\u001a\u00020\u00052\u0006\u0010\u0006\u001a\u00020\u0003H'\u00a8\u0006\u0007"},
   d2 = {"Lcom/brarilia/vpn/v2/repository/local/db/SecurityDao;", "", "getKeyPair", "Lcom/brarilia/vpn/v2/repository/vo/Security;", "insertKeypair", "", "keypair", "app_release"}
)
public interface SecurityDao {
   void insertKeypair(Security keypair);

   Security getKeyPair();
}
