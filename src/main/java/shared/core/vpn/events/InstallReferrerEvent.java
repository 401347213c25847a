package shared.core.vpn.events;

/**
 * Posted on the EventBus once the install referrer's token and source are stored.
 */
public class InstallReferrerEvent {
}
