/*
 * Names the two moderation choices, blocking and reporting.
 */
package uk.co.dalvebex.wild.ui.main

enum class ModerationAction { BLOCK, REPORT }
