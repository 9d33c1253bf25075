package com.ixnolix.app

import com.ixnolix.core.SessionEvent

/**
 * Key function for timeline items: the event's id, unique per controller since ids only grow.
 */
class HistoryItemsKey : (Any?) -> Any {
  override fun invoke(item: Any?): Any = (item as SessionEvent).id
}
