/*
 * One attestation record: response and error are alternatives, and the unused one is left empty.
 */
package uk.co.dalvebex.wild.Messaging.uk.co.dalvebex.wild.device

data class SNResult(val UserID: String = "",
                    val Timestamp: Long = 0,
                    val nonce: String,
                    val response: String = "",
                    val error: String = "")
