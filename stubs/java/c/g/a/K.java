package c.g.a;

/** Stand-in for the marketing SDK's logging switch (obfuscated name kept as the event classes import it). */
public final class K {
    public static boolean o = false;
}
