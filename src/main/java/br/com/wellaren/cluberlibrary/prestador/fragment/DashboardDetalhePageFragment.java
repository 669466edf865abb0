/*
 * Shows one week of earnings as a pager page. newInstance puts the week in the arguments, onCreate
 * reads it back into a field, and onCreateView fills the period, totals and one inflated row per
 * day; a page whose arguments hold no week shows an empty layout.
 */
package br.com.wellaren.cluberlibrary.prestador.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.DashboardDetalhe;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * One page of the weekly detail: the week's period and totals, then one row per day with a bar
 * as long as the day's earnings relative to the best day of the week.
 */
public class DashboardDetalhePageFragment extends Fragment {

    /**
     * Key shared by newInstance and onCreate; both must use it for the week to arrive.
     */
    private static final String ARG_SEMANA = "ARG_SEMANA";

    private DashboardDetalhe.Semana semana;

    /**
     * The framework recreates fragments through this empty constructor, so the week must come from
     * the arguments Bundle, which it restores, not from a constructor parameter.
     */
    public DashboardDetalhePageFragment() {
    }

    public static DashboardDetalhePageFragment newInstance(DashboardDetalhe.Semana semana) {

        DashboardDetalhePageFragment fragment = new DashboardDetalhePageFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARG_SEMANA, semana);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are absent when the page was built with the constructor instead of
        // newInstance.
        if (getArguments() != null) {
            semana = (DashboardDetalhe.Semana) getArguments().getSerializable(ARG_SEMANA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Not attached here; the fragment manager adds the returned view to the container itself.
        View view = inflater.inflate(R.layout.fragment_dashboard_detalhe_page, container, false);

        TextView textPeriodo = view.findViewById(R.id.dashboard_detalhe_page_periodo);
        TextView textValor = view.findViewById(R.id.dashboard_detalhe_page_valor);
        TextView textQuantidade = view.findViewById(R.id.dashboard_detalhe_page_quantidade);
        LinearLayout viewDias = view.findViewById(R.id.dashboard_detalhe_page_dias);

        // A page built without a week (no arguments) stays empty.
        if (semana == null) {
            return view;
        }

        Resources resources = getResources();

        textPeriodo.setText(resources.getString(R.string.dashboard_detalhe_periodo,
                formatarData(semana.getDataInicio()), formatarData(semana.getDataFim())));
        textValor.setText(resources.getString(R.string.valor,
                resources.getString(R.string.moeda), semana.getValorTotal()));
        // The count both picks the plural form and fills its placeholder.
        textQuantidade.setText(resources.getQuantityString(R.plurals.dashboard_detalhe_quantidade,
                semana.getQuantidadeSolicitacoes(), semana.getQuantidadeSolicitacoes()));

        List<DashboardDetalhe.Dia> dias = semana.getLstDia();
        if (dias != null) {
            // The best day fills the whole bar; with no earnings at all every bar stays empty.
            double maior = 0;
            for (DashboardDetalhe.Dia dia : dias) {
                maior = Math.max(maior, dia.getValor());
            }

            for (DashboardDetalhe.Dia dia : dias) {
                // Inflating against viewDias without attaching gives the row
                // LinearLayout.LayoutParams, which the cast below needs; addView attaches it
                // afterwards.
                View row = inflater.inflate(R.layout.item_dashboard_detalhe_dia, viewDias, false);

                ((TextView) row.findViewById(R.id.item_dashboard_detalhe_dia_data)).setText(formatarData(dia.getData()));
                ((TextView) row.findViewById(R.id.item_dashboard_detalhe_dia_quantidade)).setText(
                        resources.getQuantityString(R.plurals.dashboard_detalhe_quantidade,
                                dia.getQuantidadeSolicitacoes(), dia.getQuantidadeSolicitacoes()));
                ((TextView) row.findViewById(R.id.item_dashboard_detalhe_dia_valor)).setText(
                        resources.getString(R.string.valor, resources.getString(R.string.moeda), dia.getValor()));

                View barra = row.findViewById(R.id.item_dashboard_detalhe_dia_barra);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) barra.getLayoutParams();
                // Share of the best day: with maior 200, a day of 50 gets weight 0.25 and the best
                // day 1.0; a negative day, or any day of a week with maior 0, gets 0, which also
                // avoids dividing by zero.
                params.weight = maior > 0 ? (float) (Math.max(dia.getValor(), 0) / maior) : 0;
                barra.setLayoutParams(params);

                viewDias.addView(row);
            }
        }

        return view;
    }

    private String formatarData(Date data) {
        // A new formatter per call, using the device's default locale and time zone; a null date
        // yields an empty text.
        return data != null ? new SimpleDateFormat("dd/MM").format(data) : "";
    }
}
