/*
 * States a Session holds and saves with it: active, expired or dead.
 */
package uk.co.dalvebex.wild.firebase;

public enum SessionStatus {
    active, expired, dead
}
