package com.brarilia.vpn.ui.main

import com.brarilia.vpn.R

/** The older main screen while the VPN is not connected. */
class DisconnectedFragment : FragmentBase(R.string.vpn_state_disconnected, R.drawable.vpn_state_disconnected)
