/*
 * Hosts the two history lists behind a bottom navigation bar and keeps one of them at a time in
 * the child container. The pickup list goes in on first creation. After that, each selected item
 * id is mapped to a new list fragment that replaces the current one, so switching tabs loads that
 * list from the server again.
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
import androidx.fragment.app.FragmentTransaction;

import br.com.wellaren.cluberlibrary.prestador.BaseFragment;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class EntregaHistoricoTabFragment extends BaseFragment implements BottomNavigationView.OnNavigationItemSelectedListener {
    private static final String TAG = "EntregaHistoricoTabFragment";

    private Activity activity;
    private BottomNavigationView navigationView;

    private SharedPreferences sharedPreferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_entrega_historico_tab, container, false);

        activity = getActivity();

        // Preferencias compartilhadas em arquivo
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext());

        // Menu
        navigationView = rootView.findViewById(R.id.navigationView);
        // This fragment handles item selection itself through onNavigationItemSelected.
        navigationView.setOnNavigationItemSelectedListener(this);

        // Exibir o fragmento de coletas
        if (savedInstanceState == null) {
            // Only on first creation: after recreation the child fragment manager restores the
            // child that was showing, and replacing it here would swap that child out.
            displaySelectedScreen(R.id.nav_entrega_historico_coleta);
        }

        return rootView;
    }

    /**
     * Ids other than the two history items leave the container unchanged.
     */
    private void displaySelectedScreen(int itemId) {
        if (itemId == R.id.nav_entrega_historico_coleta) {
            openFragment(EntregaHistoricoColetaFragment.newInstance());
        } else if (itemId == R.id.nav_entrega_historico_entrega) {
            openFragment(EntregaHistoricoEntregaFragment.newInstance());
        }
    }

    /**
     * Uses the child fragment manager so the list lives inside this fragment's own container;
     * commit schedules the swap rather than performing it immediately.
     */
    private void openFragment(Fragment fragment) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.container, fragment);
        transaction.commit();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        displaySelectedScreen(menuItem.getItemId());
        // Returning true lets the bar mark the tapped item as selected.
        return true;
    }
}
