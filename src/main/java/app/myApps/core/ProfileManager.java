/*
 * Keeps a static, process-wide list of VpnProfile objects. create appends a new profile with a
 * fresh UUID, and get finds one by comparing UUID strings linearly, returning null when none
 * matches. getProfiles hands out the list itself, which callers can modify.
 */
package app.myApps.core;

import java.util.ArrayList;
import java.util.List;

import app.myApps.VpnProfile;

/**
 * The profiles made in this process.
 */
public class ProfileManager {

    private static final List<VpnProfile> profiles = new ArrayList<>();

    public static List<VpnProfile> getProfiles() {
        return profiles;
    }

    public static VpnProfile create(String name) {
        VpnProfile profile = new VpnProfile(name);
        profiles.add(profile);
        return profile;
    }

    public static VpnProfile get(String uuid) {
        for (VpnProfile profile : profiles) {
            if (profile.getUUID().toString().equals(uuid)) {
                return profile;
            }
        }
        return null;
    }
}
