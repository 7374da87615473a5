/*
 * Two enums: three touch gestures, and three gesture actions including NONE.
 */
package app.camera.capture.gesture

enum class Gesture { TAP, LONG_TAP, PINCH }
enum class GestureAction { NONE, AUTO_FOCUS, ZOOM }
