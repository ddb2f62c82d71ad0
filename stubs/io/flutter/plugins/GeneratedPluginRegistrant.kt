// Stand-in for the file that the Flutter tool makes from the pubspec: it registers no plugin.
package io.flutter.plugins

object GeneratedPluginRegistrant {
    fun registerWith(flutterEngine: io.flutter.embedding.engine.FlutterEngine) {}
}
