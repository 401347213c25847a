package com.brarilia.vpn.ui.main

import com.brarilia.vpn.R

/** The older main screen while the VPN is connected. */
class ConnectedFragment : FragmentBase(R.string.vpn_state_connected, R.drawable.vpn_state_connected)
