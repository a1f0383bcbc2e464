/*
 * An immutable major.minor.micro version, plus a NO_VERSION sentinel for when the version is
 * unknown.
 */
package com.dorsatix.infrastructure.sources.urcontrol.client;

public final class ProtocolVersion {
    /**
     * The sentinel reports 0.0.0 with isAvailable false.
     */
    public static final ProtocolVersion NO_VERSION = new ProtocolVersion();

    private final boolean isAvailable;

    private final int major;
    private final int minor;
    private final int micro;

    public ProtocolVersion(int major, int minor, int micro) {
        isAvailable = true;

        this.major = major;
        this.minor = minor;
        this.micro = micro;
    }

    private ProtocolVersion() {
        isAvailable = false;

        major = 0;
        minor = 0;
        micro = 0;
    }

    /**
     * Check this before trusting the numbers, since NO_VERSION also reports zeros.
     */
    public boolean isAvailable() {
        return isAvailable;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getMicro() {
        return micro;
    }

    /**
     * Availability is left out, so NO_VERSION prints the same as a real 0.0.0.
     */
    public String toString() {
        return "ProtocolVersion{" +
                "major=" + major +
                ", minor=" + minor +
                ", micro=" + micro +
                '}';
    }
}
