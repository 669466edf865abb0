/*
 * Hosts the two sales lists behind a bottom navigation bar, swapping them into R.id.container.
 * onCreateView registers this fragment as the bar's listener and shows the follow-up list first.
 * Each later selection builds a new fragment instance and replaces the current one.
 */
package br.com.wellaren.cluberlibrary.prestador.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import br.com.wellaren.cluberlibrary.prestador.BaseFragment;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class VendaTabFragment extends BaseFragment implements BottomNavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = VendaTabFragment.class.getSimpleName();

    private Activity activity;
    private SharedPreferences sharedPreferences;

    private BottomNavigationView navigationView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_venda_tab, container, false);

        activity = getActivity();
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext());

        navigationView = view.findViewById(R.id.navigationView);
        navigationView.setOnNavigationItemSelectedListener(this);

        // Exibir o fragment configurado por padrão
        displaySelectedScreen(R.id.nav_venda_acompanhar);

        return view;
    }

    /**
     * Only the follow-up and history item ids open a screen; any other id leaves the current child
     * in place.
     */
    private void displaySelectedScreen(int item) {

        if (item == R.id.nav_venda_acompanhar)
            openFragment(VendaAcompanharFragment.newInstance());
        else if (item == R.id.nav_venda_historico)
            openFragment(VendaHistoricoFragment.newInstance());
    }

    private void openFragment(Fragment fragment) {
        // Uses the child fragment manager, so the lists are owned by this fragment and go away
        // with it.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // replace removes the previous list, so its onDestroy runs and cancels that list's pending
        // request.
        transaction.replace(R.id.container, fragment);
        transaction.commit();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        displaySelectedScreen(item.getItemId());
        // Returning true makes the bar mark the tapped item as selected.
        return true;
    }
}
