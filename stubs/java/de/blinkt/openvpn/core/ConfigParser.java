// Stand-in for ics-openvpn (not served): see stubs/java/de/blinkt/openvpn/core/VpnStatus.java.
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Reads an OpenVPN client config (the options the stand-in uses; inline blocks are skipped). */
public class ConfigParser {
    private final Map<String, List<String>> options = new HashMap<>();

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader lines = new BufferedReader(reader);
        String inlineEnd = null;
        for (String line = lines.readLine(); line != null; line = lines.readLine()) {
            line = line.trim();
            if (inlineEnd != null) {
                if (line.equals(inlineEnd)) inlineEnd = null;
                continue;
            }
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
            if (line.startsWith("<") && line.endsWith(">") && !line.startsWith("</")) {
                inlineEnd = "</" + line.substring(1);
                continue;
            }
            String[] words = line.split("\\s+");
            List<String> args = new ArrayList<>();
            for (int i = 1; i < words.length; i++) args.add(words[i]);
            // Each option keeps only its last line here, so of several "remote" lines only the
            // last one is converted, whereas the library keeps every remote as a separate
            // connection entry.
            options.put(words[0], args);
        }
        if (inlineEnd != null) throw new ConfigParseError("Missing " + inlineEnd);
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        VpnProfile profile = new VpnProfile("converted Profile");
        List<String> remote = options.get("remote");
        if (remote == null || remote.isEmpty()) throw new ConfigParseError("No remote server in the config");
        profile.mServerName = remote.get(0);
        if (remote.size() > 1) profile.mServerPort = remote.get(1);
        List<String> proto = remote.size() > 2 ? remote.subList(2, 3) : options.get("proto");
        if (proto != null && !proto.isEmpty()) profile.mUseUdp = proto.get(0).startsWith("udp");
        if (options.containsKey("auth-user-pass")) profile.mAuthenticationType = VpnProfile.TYPE_USERPASS;
        return profile;
    }
}
