package app.translation.camera.capture.engine.transform

/** A change applied to the overlay; the compositions below hold what they compose. */
interface Transformation

class ParallelTransformation(val transformations: List<Transformation>) : Transformation

class SequenceTransformation(val transformations: List<Transformation>) : Transformation

class DelayTransformation(val delay: Long, val transformation: Transformation) : Transformation
