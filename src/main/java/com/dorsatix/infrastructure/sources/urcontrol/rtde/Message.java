/*
 * Common view of a protocol package: its size and numeric type code.
 */
package com.dorsatix.infrastructure.sources.urcontrol.rtde;

public interface Message {

    int packageSize();

    int packageType();
}
