package br.com.wellaren.cluberlibrary.prestador.classe;

import br.com.wellaren.cluberlibrary.prestador.ClUber;

public class AppVersion {

    private long build;
    private boolean required;
    private String storeAppUrl;

    public long getBuild() {
        return build;
    }

    public boolean isRequired() {
        return required;
    }

    public String getStoreAppUrl() {
        return storeAppUrl;
    }

    /**
     * A atualização deve ser solicitada somente na ativação da atualização obrigatória e se a versão
     * do aplicativo for menor que a versão do banco.
     */
    public boolean needUpdate() {
        // Both conditions must hold. Build 42 against installed 41 with required false gives
        // false.
        return required && (build > ClUber.AppBuild.VERSION_CODE);
    }
}
