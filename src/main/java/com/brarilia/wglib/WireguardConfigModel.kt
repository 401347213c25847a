package com.brarilia.wglib

import com.google.gson.annotations.SerializedName

data class WireguardConfigModel(
        /**
         * Client IP v4 address, used as inner IP Address.
         */
        @SerializedName("client_ipv4") var ipv4Address: String = "",

        /**
         * Public key.
         */
        @SerializedName("pubkey") var pubkey: String = "",

        /**
         * Netmask of the client's inner IPv4  address netmask.
         */
        @SerializedName("netmask_ipv4") var ipv4Netmask: String = "",

        /**
         * IPv4 address of the DNS server to be used for name resolution.
         */
        @SerializedName("dns_ipv4") var ipv4Dns: String = "",

        /**
         * Client IP v6 address, used as inner IP Address.
         */
        @SerializedName("client_ipv6") var ipv6Address: String = "",


        /**
         * Netmask of the client's inner IPv6  address netmask.
         */
        @SerializedName("netmask_ipv6") var ipv6Netmask: String = "",

        /**
         * IPv6 address of the DNS server to be used for name resolution.
         */
        @SerializedName("dns_ipv6") var ipv6Dns: String = "",

        /**
         * Server address to be contacted to initiate the tunnel.
         */
        @SerializedName("server") var endpoint: String = "",

        /**
         * Server port to be contacted to initiate the tunnel.
         */
        @SerializedName("port") var endpointPort: String = "",

        /**
         * Interval to keep the handshake alive.
         */
        @SerializedName("handshake_ttl") var persistentKeepalive: String = ""
)
