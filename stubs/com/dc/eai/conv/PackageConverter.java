/*
 * Stand-in for the bus platform's message converter contract: bytes <-> CompositeData along an
 * IOConfig layout. No checked exceptions.
 */
package com.dc.eai.conv;

import com.dc.eai.config.IOConfig;
import com.dc.eai.data.CompositeData;

public interface PackageConverter {
    void pack(OutputPacket packet, CompositeData data, IOConfig config);

    void unpack(InputPacket packet, CompositeData data, IOConfig config);
}
