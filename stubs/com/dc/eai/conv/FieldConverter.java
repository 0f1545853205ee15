/*
 * Stand-in for the bus platform's field converter contract: one field of a layout between the
 * packet (at its offset) and a CompositeData. No checked exceptions.
 */
package com.dc.eai.conv;

import com.dc.eai.config.FieldIOConfig;
import com.dc.eai.data.CompositeData;

public interface FieldConverter {
    void pack(OutputPacket packet, CompositeData data, FieldIOConfig config);

    void unpack(InputPacket packet, CompositeData data, FieldIOConfig config);
}
