@file:JvmName("SwipeTouchListenerKt")

package net.telsatec.deepsketch.util

/**
 * Neither threshold is read by SwipeTouchListener, which uses its own literal 1.
 */
const val SWIPE_DISTANCE_THRESHOLD = 1
const val SWIPE_VELOCITY_THRESHOLD = 1
