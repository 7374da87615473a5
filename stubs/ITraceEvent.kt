// Stand-in for the maker's trace library: where the library logs its events.
package com.cylerex.base.trace

interface ITraceEvent {
    fun logEvent(eventName: String, key: String?, value: String?)
}
