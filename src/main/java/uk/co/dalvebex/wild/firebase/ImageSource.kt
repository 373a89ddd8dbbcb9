/*
 * Records where a session image came from; Unknown is the default.
 */
package uk.co.dalvebex.wild.firebase

enum class ImageSource {
    Unknown,
    Camera,
    Gallery
}
