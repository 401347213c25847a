package com.brarilia.vpn.v2.repository.local.db;

import com.brarilia.vpn.v2.repository.vo.Traffic;

import io.reactivex.Single;

import kotlin.Metadata;

@Metadata(
   mv = {1, 1, 15},
   d1 = {"\0\u001c\n\u0002\u0018\u0002\n\u0002\u0010\0\n\0\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0010\u0002\n\u0002\b\u0002\bg\u0018\u00002\u00020\u0001J\u000e\u0010\u0002\u001a\b\u0012\u0004\u0012\u00020\u00040\u0003H'J\u0010\u0010\u0005\u001a\u00020\u00062\u0006\u0010\u0007\u001a\u00020\u0004H'\u00a8\u0006\b"},
   d2 = {"Lcom/brarilia/vpn/v2/repository/local/db/TrafficDao;", "", "getTraffic", "Lio/reactivex/Single;", "Lcom/brarilia/vpn/v2/repository/vo/Traffic;", "insertTraffic", "", "traffic", "app_release"}
)
public interface TrafficDao {
   void insertTraffic(Traffic traffic);

   Single<Traffic> getTraffic();
}
