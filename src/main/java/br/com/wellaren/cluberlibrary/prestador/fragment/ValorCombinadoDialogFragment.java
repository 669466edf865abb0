/*
 * Shows a dialog that asks for an agreed value, prefilled with the number given to newInstance,
 * and passes the entered number to the host activity only when it is not negative. newInstance
 * stores the value in the arguments, onCreate reads it back into mValor, and onCreateDialog builds
 * the AlertDialog and fills the field with it. onAttach binds the host as the listener before the
 * dialog is built. The confirm button's handler is installed in onShow, so a rejected value leaves
 * the dialog open.
 */
package br.com.wellaren.cluberlibrary.prestador.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.view.NumericEditText;

import com.google.android.material.textfield.TextInputLayout;

public class ValorCombinadoDialogFragment extends AppCompatDialogFragment {

    private static final String TAG = ValorCombinadoDialogFragment.class.getSimpleName();

    /**
     * Key under which newInstance stores the initial value and onCreate reads it back.
     */
    public static final String EXTRA_VALOR = "EXTRA_VALOR";

    private Activity activity;

    private TextInputLayout textInputValor;
    private NumericEditText editValor;

    private ProgressDialog progressDialog;

    private SharedPreferences sharedPreferences;

    /**
     * Initial value for the field; stays 0.0 when the fragment was created without arguments.
     */
    private double mValor;

    private ValorCombinadoDialogListener mListener;

    public interface ValorCombinadoDialogListener {
        void onDialogPositiveClick(double valor);
    }

    public static ValorCombinadoDialogFragment newInstance(double valor) {

        ValorCombinadoDialogFragment frag = new ValorCombinadoDialogFragment();

        Bundle args = new Bundle();
        args.putDouble(EXTRA_VALOR, valor);

        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
            mValor = getArguments().getDouble(EXTRA_VALOR);

        activity = getActivity();

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_valor_combinado, null);

        textInputValor = view.findViewById(R.id.valor_combinado_textInput_valor);
        editValor = view.findViewById(R.id.valor_combinado_edit_valor);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Both buttons get null listeners here; the positive one is given its real handler in
        // onShow, after the button exists.
        builder.setView(view)
                .setPositiveButton(R.string.dialog_confirmar, null)
                .setNegativeButton(R.string.dialog_cancelar, null);

        final AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                // getButton only returns the button once the dialog is shown, which is why this
                // runs in onShow. Replacing its click listener also removes AlertDialog's
                // automatic dismiss, so the dialog closes only through the dismiss call below.
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Verifica o input de valor informado
                        if (validar()) {
                            // mListener was set in onAttach; the value sent is the one read from
                            // the field, not mValor.
                            mListener.onDialogPositiveClick(editValor.getNumericValue());
                            dismiss();
                        }
                    }
                });
            }
        });

        editValor.setNumericValue(mValor);

        editValor.requestFocus();

        return dialog;
    }

    /**
     * Returns false and shows an error under the field only for negative values; zero is accepted.
     * For example, -5 is rejected and 0 goes to the listener.
     */
    private boolean validar() {

        boolean retorno = true;

        // Limpa as mensagens de erro
        limparErros();

        // Validação do campo de valor combinado
        if (editValor.getNumericValue() < 0) {
            textInputValor.setError(getText(R.string.msg_valor_combinado_invalido));
            retorno = false;
        }

        return retorno;
    }

    /**
     * Clears the message and also turns error mode off, so a message from a previous rejected
     * attempt does not stay visible after a valid entry.
     */
    private void limparErros() {

        textInputValor.setError(null);
        textInputValor.setErrorEnabled(false);
    }

    @Override
    public void onAttach(Context context) {
        // The host activity must implement ValorCombinadoDialogListener; otherwise attaching fails
        // with a ClassCastException naming the context.
        super.onAttach(context);

        try {
            // Verify that the host activity implements the callback interface
            mListener = (ValorCombinadoDialogListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement ValorCombinadoDialogListener");
        }
    }
}
