/*
 * Three constants, read, pending and unread, with no fields or methods.
 */
package uk.co.dalvebex.wild.firebase;

public enum ReadStatus {
    read, pending, unread
}
