/*
 * Sends one view's event data map to the React Native JavaScript side under a fixed event name.
 */
package com.vallalor.mobile.webview

import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.RCTEventEmitter

class WebViewRenderProcessGoneEvent(viewId: Int, private val mEventData: WritableMap) :
  Event<WebViewRenderProcessGoneEvent>(viewId) {
  override fun getEventName(): String {
    return EVENT_NAME
  }

  override fun getCoalescingKey(): Short = 0

  override fun dispatch(rctEventEmitter: RCTEventEmitter) {
    rctEventEmitter.receiveEvent(
      viewTag,
      eventName,
      mEventData
    )
  }

  /**
   * Returning false keeps every instance separate, so a later event never replaces one still
   * queued.
   */
  override fun canCoalesce(): Boolean = false

  companion object {
    const val EVENT_NAME = "webViewRenderProcessGone"
  }
}
