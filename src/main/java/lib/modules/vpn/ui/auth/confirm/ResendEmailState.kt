package lib.modules.vpn.ui.auth.confirm

/**
 * Whether a confirmation email is being requested, so a second tap waits for the first answer.
 */
class ResendEmailState {
    var sending = false
}
