/*
 * Serializable login payload: login and password fields, optional Facebook or Google IDs, fcmId
 * and device details. The class has only getters and no constructor, so instances are filled by
 * whatever deserializes them. EXTRA_KEY holds the class's fully qualified name as a string.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import java.io.Serializable;

public class LoginOAuthModelApp implements Serializable {

    public static String EXTRA_KEY = "br.com.wellaren.cluberlibrary.prestador.classe.LoginOAuthModelApp";

    /**
     * Camel-case names, unlike the capitalized fields elsewhere in this package, so any name-based
     * mapping must use these exact spellings.
     */
    private String facebookID;
    private String googleID;
    private String login;
    private String senha;
    private String fcmId;
    private String plataforma;
    private String versaoDispositivo;
    private String modeloDispositivo;
    private String usuarioNome;

    public String getFacebookID() {
        return facebookID;
    }

    public String getGoogleID() {
        return googleID;
    }

    public String getLogin() {
        return login;
    }

    public String getSenha() {
        return senha;
    }

    public String getFcmId() {
        return fcmId;
    }

    public String getPlataforma() {
        return plataforma;
    }

    public String getVersaoDispositivo() {
        return versaoDispositivo;
    }

    public String getModeloDispositivo() {
        return modeloDispositivo;
    }

    public String getUsuarioNome() {
        return usuarioNome;
    }
}
