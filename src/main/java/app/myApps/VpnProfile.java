/*
 * Pairs a server name with a random UUID made at construction; ProfileManager finds the profile by
 * that UUID's string.
 */
package app.myApps;

import java.util.UUID;

/**
 * A VPN profile: a server (host[:port]) as its name, found by its UUID.
 */
public class VpnProfile {

    public String mName;
    private final UUID mUuid = UUID.randomUUID();

    public VpnProfile(String name) {
        mName = name;
    }

    public UUID getUUID() {
        return mUuid;
    }
}
