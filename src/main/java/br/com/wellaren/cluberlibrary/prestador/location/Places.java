package br.com.wellaren.cluberlibrary.prestador.location;

/**
 * One address suggestion of the destination search: the main text (e.g. street and number) and
 * the secondary text (e.g. district and city), which may be empty.
 */
public class Places {

    private String mainText;
    private String secondaryText;

    public Places(String mainText, String secondaryText) {
        this.mainText = mainText;
        this.secondaryText = secondaryText;
    }

    public String getMainText() {
        return mainText;
    }

    public String getSecondaryText() {
        return secondaryText;
    }
}
