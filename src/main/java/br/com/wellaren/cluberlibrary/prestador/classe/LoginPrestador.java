/*
 * Carries a provider's login result and five flags for whether photo, address, vehicle, document
 * and bank account are already registered, and uses them to walk the registration screens in a
 * fixed order: photo, address, vehicle, document, bank account. Each of those screens calls
 * nextStep, which opens the first still-missing step after the calling screen, passes this object
 * along in the Intent and finishes the caller. When nothing is left, control goes to login on the
 * stored Prestador. The flags are never changed here, so progress comes from which Activity calls
 * nextStep, not from updated flags.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import android.app.Activity;
import android.content.Intent;

import br.com.wellaren.cluberlibrary.prestador.ui.CadastroEnderecoActivity;
import br.com.wellaren.cluberlibrary.prestador.ui.CadastroFotoActivity;
import br.com.wellaren.cluberlibrary.prestador.ui.ContaBancariaActivity;
import br.com.wellaren.cluberlibrary.prestador.ui.DocumentoActivity;
import br.com.wellaren.cluberlibrary.prestador.ui.LoginActivity;
import br.com.wellaren.cluberlibrary.prestador.ui.VeiculoActivity;

import java.io.Serializable;

public class LoginPrestador implements Serializable {

    /**
     * Fully qualified class name; nextStep stores this object under it so the next screen can read
     * it back as a Serializable extra.
     */
    public static String EXTRA_KEY = LoginPrestador.class.getName();

    private Prestador Prestador;
    private boolean TemFoto;
    private boolean TemEndereco;
    private boolean TemVeiculo;
    private boolean TemConta;
    private boolean TemDocumento;

    public LoginPrestador(Prestador p, boolean temFoto, boolean temEndereco, boolean temVeiculo, boolean temConta, boolean temDocumento) {
        Prestador = p;
        TemFoto = temFoto;
        TemEndereco = temEndereco;
        TemVeiculo = temVeiculo;
        TemConta = temConta;
        TemDocumento = temDocumento;
    }

    public Prestador getPrestador() {
        return Prestador;
    }
    public boolean isTemFoto() {
        return TemFoto;
    }
    public boolean isTemEndereco() {
        return TemEndereco;
    }
    public boolean isTemVeiculo() {
        return TemVeiculo;
    }
    public boolean isTemConta() {
        return TemConta;
    }
    public boolean isTemDocumento() {
        return TemDocumento;
    }

    /**
     * Picks the start of the chain from the caller's type, then skips every step whose flag is
     * true. Example: from LoginActivity with photo done and address missing, the target is
     * CadastroEnderecoActivity; from CadastroFotoActivity with address, vehicle and document done
     * but no account, it is ContaBancariaActivity. A caller of any other type, or one with no
     * later step missing, leaves intent null.
     */
    public void nextStep(Activity activity) {
        Intent intent = null;

        if (activity instanceof LoginActivity) {
            if (!isTemFoto()) {
                intent = new Intent(activity, CadastroFotoActivity.class);
            } else if (!isTemEndereco()) {
                intent = new Intent(activity, CadastroEnderecoActivity.class);
            } else if (!isTemVeiculo()) {
                intent = new Intent(activity, VeiculoActivity.class);
            } else if (!isTemDocumento()) {
                intent = new Intent(activity, DocumentoActivity.class);
            } else if (!isTemConta()) {
                intent = new Intent(activity, ContaBancariaActivity.class);
            }
        } else if (activity instanceof CadastroFotoActivity) {
            if (!isTemEndereco()) {
                intent = new Intent(activity, CadastroEnderecoActivity.class);
            } else if (!isTemVeiculo()) {
                intent = new Intent(activity, VeiculoActivity.class);
            } else if (!isTemDocumento()) {
                intent = new Intent(activity, DocumentoActivity.class);
            } else if (!isTemConta()) {
                intent = new Intent(activity, ContaBancariaActivity.class);
            }
        } else if (activity instanceof CadastroEnderecoActivity) {
            if (!isTemVeiculo()) {
                intent = new Intent(activity, VeiculoActivity.class);
            } else if (!isTemDocumento()) {
                intent = new Intent(activity, DocumentoActivity.class);
            }else if (!isTemConta()) {
                intent = new Intent(activity, ContaBancariaActivity.class);
            }
        } else if (activity instanceof VeiculoActivity) {
            if (!isTemDocumento()) {
                intent = new Intent(activity, DocumentoActivity.class);
            } else if (!isTemConta()) {
                intent = new Intent(activity, ContaBancariaActivity.class);
            }
        } else if (activity instanceof DocumentoActivity) {
            if (!isTemConta()) {
                intent = new Intent(activity, ContaBancariaActivity.class);
            }
        }

        // Null means nothing remains from this point, so login on the stored Prestador runs
        // instead of opening another screen.
        if (intent == null) {
            Prestador.login(activity);
        } else {
            intent.putExtra("EXTRA_FLAG_CADASTRO", true);
            intent.putExtra(EXTRA_KEY, this);
            activity.startActivity(intent);
            // Finishing the caller keeps the completed step off the back stack.
            activity.finish();
        }
    }

    /**
     * Every flag starts false, so nextStep from LoginActivity opens CadastroFotoActivity and each
     * later screen in turn.
     */
    public static LoginPrestador from(Prestador prestador) {
        return new LoginPrestador(prestador, false, false, false, false, false);
    }
}
