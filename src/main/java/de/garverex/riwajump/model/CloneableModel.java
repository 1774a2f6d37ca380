/*
 * Declares a generic Cloneable contract whose clone returns T and may throw
 * CloneNotSupportedException.
 */
package de.garverex.riwajump.model;

public interface CloneableModel<T> extends Cloneable {

    T clone() throws CloneNotSupportedException;

}
