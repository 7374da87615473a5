package app.vision.translate

/** Thrown when a picture holds no text, or none of its text could be translated. */
class CaptureException : Exception()
