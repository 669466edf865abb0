/*
 * Hosts a bottom navigation bar that switches between DevolucaoAcompanharFragment and
 * DevolucaoHistoricoFragment inside this fragment's own container. onCreateView shows the
 * acompanhar screen first. Each item selection goes through displaySelectedScreen, which builds a
 * new fragment instance and hands it to openFragment. openFragment replaces whatever occupies
 * R.id.container through the child fragment manager, so the two list screens are nested in and
 * owned by this fragment.
 */
package br.com.wellaren.cluberlibrary.prestador.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import br.com.wellaren.cluberlibrary.prestador.BaseFragment;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class DevolucaoTabFragment extends BaseFragment implements BottomNavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = DevolucaoTabFragment.class.getSimpleName();

    private Activity activity;
    private SharedPreferences sharedPreferences;

    private BottomNavigationView navigationView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_devolucao_tab, container, false);

        activity = getActivity();
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext());

        navigationView = view.findViewById(R.id.navigationView);
        // The listener must be set before the first screen is shown, so later taps on the bar
        // reach onNavigationItemSelected.
        navigationView.setOnNavigationItemSelectedListener(this);

        // The acompanhar screen opens by default; the bar's own highlighted item is not changed
        // here.
        displaySelectedScreen(R.id.nav_devolucao_acompanhar);

        return view;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        displaySelectedScreen(item.getItemId());
        // Returning true lets the bar mark the tapped item as selected, even for an id that
        // displaySelectedScreen ignores.
        return true;
    }

    /**
     * Any id other than the two known items is ignored, leaving the current child in place. Each
     * known id makes a new instance, so switching tabs reloads that list from the server.
     */
    private void displaySelectedScreen(int itemId) {
        if (itemId == R.id.nav_devolucao_acompanhar) {
            DevolucaoAcompanharFragment devolucaoAcompanharFragment = new DevolucaoAcompanharFragment();
            openFragment(devolucaoAcompanharFragment);
        } else if (itemId == R.id.nav_devolucao_historico) {
            DevolucaoHistoricoFragment devolucaoHistoricoFragment = new DevolucaoHistoricoFragment();
            openFragment(devolucaoHistoricoFragment);
        }
    }

    private void openFragment(Fragment fragment) {
        // getChildFragmentManager is used so the replaced fragments live and are destroyed with
        // this fragment rather than the Activity.
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.commit();
    }
}
