/*
 * Declares a contract for objects that expose a long id and a text label.
 */
package br.com.wellaren.cluberlibrary.prestador.interfaces;

public interface Listable {
    long getId();
    String getLabel();
}
