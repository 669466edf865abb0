/*
 * newInstance stores the title and the text in the arguments Bundle, and onCreateView reads them
 * back into the two TextViews. Keeping them in the arguments lets the framework restore the page
 * when it recreates the fragment through the empty constructor.
 */
package br.com.wellaren.cluberlibrary.prestador.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import br.com.wellaren.cluberlibrary.prestador.R;

/**
 * One page of the partnership tutorial: a title over a text.
 */
public class ParceriaTutorialPageFragment extends Fragment {

    private static final String ARG_TITULO = "ARG_TITULO";
    private static final String ARG_TEXTO = "ARG_TEXTO";

    /**
     * Required by the framework to recreate the fragment; the content arrives only through the
     * arguments set by newInstance.
     */
    public ParceriaTutorialPageFragment() {
    }

    public static ParceriaTutorialPageFragment newInstance(String titulo, String texto) {

        ParceriaTutorialPageFragment fragment = new ParceriaTutorialPageFragment();

        Bundle args = new Bundle();
        args.putString(ARG_TITULO, titulo);
        args.putString(ARG_TEXTO, texto);
        // Either value may be null; the TextView then shows no text.
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_parceria_tutorial_page, container, false);

        // Without arguments the page stays blank.
        if (getArguments() != null) {
            ((TextView) view.findViewById(R.id.parceria_tutorial_page_titulo)).setText(getArguments().getString(ARG_TITULO));
            ((TextView) view.findViewById(R.id.parceria_tutorial_page_texto)).setText(getArguments().getString(ARG_TEXTO));
        }

        return view;
    }
}
