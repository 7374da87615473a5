/*
 * Session states; resolve maps the first two to INITIALIZE and PREVIEW to PREVIEW.
 */
package app.translation.core.state

enum class SessionState { START_REQUEST_PERMISSION, CHECK_EVN, PREVIEW }
