// Stand-in for Flutter's method channels: send plays the Dart side.
package io.flutter.plugin.common

class MethodCall(val method: String)

class BinaryMessenger {
    internal val handlers = HashMap<String, (MethodCall, MethodChannel.Result) -> Unit>()

    /**
     * Runs the handler synchronously and returns its reply, unlike Flutter's asynchronous send.
     */
    fun send(channel: String, method: String): Any? {
        var reply: Any? = null
        handlers.getValue(channel)(MethodCall(method), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun notImplemented() = throw UnsupportedOperationException(method)
        })
        return reply
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: (MethodCall, Result) -> Unit) {
        messenger.handlers[name] = handler
    }
}
