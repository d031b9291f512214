// Stand-in for Amazon Publisher Services' bid: the sizes it answers.
package com.amazon.device.ads;

import java.util.List;

/**
 * Holds only the sizes asked; Amazon's response also carries the bid's price points.
 */
public class DTBAdResponse {
    private final List<DTBAdSize> sizes;

    DTBAdResponse(List<DTBAdSize> sizes) {
        this.sizes = sizes;
    }

    @Override
    public String toString() {
        StringBuilder slots = new StringBuilder();
        for (DTBAdSize size : sizes) slots.append(size.getSlotUUID()).append(' ').append(size.getWidth()).append('x').append(size.getHeight()).append(';');
        return "DTBAdResponse{" + slots + "}";
    }
}
