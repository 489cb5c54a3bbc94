// Stand-in for Flutter's MessageCodec: the in-process messenger passes objects as they are, so
// a codec here only names the encoding that the Dart side expects.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
