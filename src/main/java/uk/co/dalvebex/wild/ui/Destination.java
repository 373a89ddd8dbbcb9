/*
 * Screens that login navigation targets; navigate starts nothing for Login.
 */
package uk.co.dalvebex.wild.ui;

public enum Destination {Login, Main, MyGenderPref
}
