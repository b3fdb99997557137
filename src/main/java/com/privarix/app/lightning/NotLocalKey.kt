/*
 * Sort key that is false for strings containing local, so ascending order puts them first.
 */
package com.privarix.app.lightning

private val NotLocalKey: (String) -> Comparable<*> = { it.contains("local").not() }
