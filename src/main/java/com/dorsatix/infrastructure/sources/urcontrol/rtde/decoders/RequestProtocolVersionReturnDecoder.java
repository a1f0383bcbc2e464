/*
 * Reads the one-byte reply to a protocol version request at the payload offset. wrap stores the
 * header-derived payload size, which decodedPackageSize returns. packageSize always returns the
 * constant 1, whatever was received.
 */
package com.dorsatix.infrastructure.sources.urcontrol.rtde.decoders;

import com.dorsatix.infrastructure.sources.urcontrol.rtde.MessageDecoder;

import java.nio.ByteBuffer;

public class RequestProtocolVersionReturnDecoder implements MessageDecoder {
    public static final int PACKAGE_TYPE = 86;
    public static final int PACKAGE_SIZE = 1;

    private ByteBuffer buffer;
    private int offset;
    private int packageSize;


    /**
     * True if server accepts protocol version contained protocol version field of RTDE_request_protocol_version
     */
    public byte accepted() {
        return buffer.get(offset + 0);
    }



    int decodedPackageSize() {
        return packageSize;
    }

    public int packageSize() {
        return PACKAGE_SIZE;
    }

    public int packageType() {
        return PACKAGE_TYPE;
    }

    public MessageDecoder wrap(
            ByteBuffer buffer, int offset, int packageSize, int protocolVersion) {
        this.buffer = buffer;
        this.offset = offset;
        // This stored value is the actual payload length handed in by DecodePipeline, unlike the
        // fixed PACKAGE_SIZE.
        this.packageSize = packageSize;
        return this;
    }
}
