/*
 * Empty abstract base type that Session extends; it declares no members.
 */
package uk.co.dalvebex.wild.firebase;

public abstract class BaseEntity {

}
