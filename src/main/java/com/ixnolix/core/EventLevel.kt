/*
 * Defines the fixed set of levels an event can be tagged with.
 */
package com.ixnolix.core

enum class EventLevel { INFO, SUCCESS, WARNING }
