package app.camera.capture

/** Notified of camera events; CameraResultTask hands a picture to each listener's owner. */
open class CameraListener
