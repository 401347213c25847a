package com.brarilia.vpn.util.postpone

/**
 * Postponement of the "VPN not used" reminder; the state itself is kept by ThemeHelper.
 */
class PostponeHelper
