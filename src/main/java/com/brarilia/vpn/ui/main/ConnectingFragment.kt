package com.brarilia.vpn.ui.main

import com.brarilia.vpn.R

/** The older main screen while the VPN is connecting. */
class ConnectingFragment : FragmentBase(R.string.vpn_state_connecting, R.drawable.vpn_state_connecting)
