/*
 * A session's translation kind; CAMERA_TRANSLATION is the only value.
 */
package app.translation.core

enum class TranslationType { CAMERA_TRANSLATION }
