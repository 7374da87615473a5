package app.translation.core

/** Which part of the library serves a session: the activity's checks, or the camera preview. */
enum class SessionAction { INITIALIZE, PREVIEW }
