/*
 * Enums for the camera's settings; Flash alone has a second value, TORCH.
 */
package app.camera.capture.controls

enum class Audio { OFF }
enum class CameraFacing { BACK }
enum class Engine { CAMERA2 }
enum class Flash { OFF, TORCH }
enum class Grid { OFF }
enum class Mode { PICTURE }
enum class Preview { GL_SURFACE }
