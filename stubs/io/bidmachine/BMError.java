// Stand-in for BidMachine's error.
package io.bidmachine;

/**
 * toString gives the message.
 */
public class BMError {
    private final String message;

    public BMError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
