/*
 * Stand-in for the Usercentrics consent SDK: the level of its log.
 */
package com.usercentrics.sdk.models.common

enum class UsercentricsLoggerLevel { NONE, DEBUG }
