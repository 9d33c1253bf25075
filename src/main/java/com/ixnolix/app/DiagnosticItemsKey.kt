package com.ixnolix.app

import com.ixnolix.core.DiagnosticFault

/**
 * Key function for fault items: the fault's code, which the stored-code read already makes
 * distinct within one list.
 */
class DiagnosticItemsKey : (Any?) -> Any {
  override fun invoke(item: Any?): Any = (item as DiagnosticFault).code
}
