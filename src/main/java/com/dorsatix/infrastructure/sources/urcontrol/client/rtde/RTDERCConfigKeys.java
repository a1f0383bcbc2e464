/*
 * Property names RTDEDataStream reads for protocol version, sample frequency and the
 * comma-separated field list.
 */
package com.dorsatix.infrastructure.sources.urcontrol.client.rtde;

public enum RTDERCConfigKeys {
    ;

    public static final String PROTOCOL_VERSION_NUM = "PROTOCOL_VERSION_NUM";

    public static final String FREQUENCY_HZ = "FREQUENCY_HZ";

    public static final String FIELDS_CSV = "FIELDS_CSV";

}
