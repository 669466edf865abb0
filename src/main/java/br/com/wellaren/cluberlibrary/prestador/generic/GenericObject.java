/*
 * Pairs an integer id with a text, and the factory methods tag an object with one of the fixed ids
 * in the nested holder. isButtonAdd then tells the kinds apart by that id.
 */
package br.com.wellaren.cluberlibrary.prestador.generic;

public class GenericObject {

    private int id;
    private String text;

    public static class GenericObjectID {
        public static int NEW = 1;
        public static int SECTION = 2;
        public static int NEW_CARTAO_CREDITO = 11;
        public static int NEW_CARTAO_DEBITO = 12;
    }

    public GenericObject(int id, String text) {
        this.id = id;
        this.text = text;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public static GenericObject createButtonNew(String text) {
        return new GenericObject(GenericObjectID.NEW, text);
    }

    /**
     * Compares only the id, so an object built through the constructor with id 1 also counts,
     * whatever its text.
     */
    public boolean isButtonAdd() {
        return id == GenericObjectID.NEW;
    }

    public static GenericObject createSection(String text) {
        return new GenericObject(GenericObjectID.SECTION, text);
    }
}
