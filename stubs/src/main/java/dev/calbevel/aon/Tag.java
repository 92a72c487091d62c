/*
 * Stands in for the AON library, which no registry serves: only what the config code calls.
 */
package dev.calbevel.aon;

/** One value of an AON document. */
public interface Tag {

    /** The value in its Java form. */
    Object getValue();
}
