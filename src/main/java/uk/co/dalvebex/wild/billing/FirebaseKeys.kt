/*
 * Makes strings usable as database keys by replacing dots, so "a.b.c" becomes "a_b_c".
 */
package uk.co.dalvebex.wild.billing

private fun String.replaceDots(): String = replace(".", "_")
fun String.EncodeForFirebase(): String = this.replaceDots()
