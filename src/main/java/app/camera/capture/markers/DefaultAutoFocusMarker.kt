package app.camera.capture.markers

/** The marker a camera view shows where it focuses. */
class DefaultAutoFocusMarker
