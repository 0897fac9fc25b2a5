/*
 * Immutable value holder for one signal; all five fields may be null.
 */
package dev.velratro.warroom.data

data class Signal(val direction: String?, val combined: Double?,
                  val threshold: Double?, val momentum: Double?, val price: Double?)
