package app.gl

/** A GL object that is bound before use and unbound after. */
interface Resource {
    fun bind()
    fun unbind()
}
