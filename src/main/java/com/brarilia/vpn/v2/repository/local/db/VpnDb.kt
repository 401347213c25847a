package com.brarilia.vpn.v2.repository.local.db

import androidx.room.Database
import androidx.room.RoomDatabase
import com.brarilia.vpn.v2.repository.vo.Host
import com.brarilia.vpn.v2.repository.vo.License
import com.brarilia.vpn.v2.repository.vo.Traffic

/**
 * The v2 cache of hosts, traffic and licence. Room finds its implementation, VpnDb_Impl, by name.
 */
@Database(entities = [Host::class, Traffic::class, License::class], version = 5, exportSchema = false)
abstract class VpnDb : RoomDatabase() {

    abstract fun hostsDao(): HostsDao

    abstract fun licenseDao(): LicenseDao

    abstract fun trafficDao(): TrafficDao
}
