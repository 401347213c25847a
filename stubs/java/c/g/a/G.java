package c.g.a;

/** Stand-in for the marketing SDK's event callback type (obfuscated name kept as the event classes import it). */
public interface G {
}
