/*
 * Stand-in for the Flutter engine: what a channel talks through. Messages go to Dart as they are
 * (the stand-in has no wire format), and a method channel leaves its handler here for Dart's calls.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void send(String channel, Object message);

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);
}
