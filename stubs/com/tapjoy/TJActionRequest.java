// Stand-in for a Tapjoy action request, which the offerwall code only passes along.
package com.tapjoy;

public interface TJActionRequest {
}
