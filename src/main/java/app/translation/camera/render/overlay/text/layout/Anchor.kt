package app.translation.camera.render.overlay.text.layout

/** Where an overlay is laid on a picture; both offsets lay it over the whole picture. */
enum class Anchor(val offset: Float) {
    LEFT(0f),
    TOP(0f)
}
