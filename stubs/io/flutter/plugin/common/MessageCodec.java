/*
 * Stand-in for the Flutter engine: the type of a channel's messages (the stand-in passes them on
 * unencoded).
 */
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
