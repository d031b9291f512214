// Stand-in for Amazon Publisher Services' mediating network names.
package com.amazon.device.ads;

public enum DTBAdNetwork {
    MAX
}
