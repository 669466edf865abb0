/*
 * Hosts a bottom navigation bar that swaps child screens into R.id.container and sets the action
 * bar title to match. onCreateView registers this fragment as the item listener and shows the
 * search screen first. Each later selection goes through displaySelectedScreen, which picks the
 * screen and title and then replaces the container content. The host activity must be an
 * AppCompatActivity with a support action bar, because the title is set through that cast.
 */
package br.com.wellaren.cluberlibrary.prestador.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import br.com.wellaren.cluberlibrary.prestador.BaseFragment;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

public class ParceriaTabFragment extends BaseFragment
        implements BottomNavigationView.OnNavigationItemSelectedListener {
    private static final String TAG = ParceriaTabFragment.class.getSimpleName();

    private Activity activity;
    private SharedPreferences sharedPreferences;
    private ProgressDialog progressDialog;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;

    private BottomNavigationView navigationView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_parceria_tab, container, false);

        this.activity = getActivity();
        this.sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext());

        navigationView = view.findViewById(R.id.navigationView);
        navigationView.setOnNavigationItemSelectedListener(this);

        // Runs on every onCreateView, so a recreated view starts again on the search screen.
        displaySelectedScreen(R.id.nav_parceria_buscar);

        return view;
    }

    /**
     * Only the two known item ids do anything; any other id leaves the title and the shown screen
     * unchanged.
     */
    private void displaySelectedScreen(int itemId) {
        if (itemId == R.id.nav_parceria_buscar) {
            ((AppCompatActivity) activity).getSupportActionBar().setTitle(R.string.tab_item_parceria_buscar);
            openFragment(ParceriaBuscarFragment.newInstance());
        } else if (itemId == R.id.nav_parceria_tutorial) {
            ((AppCompatActivity) activity).getSupportActionBar().setTitle(R.string.tab_item_parceria_tutorial);
            openFragment(ParceriaTutorialFragment.newInstance());
        }
    }

    /**
     * Uses the child fragment manager so the shown screen is nested in this fragment's lifecycle;
     * replace removes the previous screen, and commit applies the change asynchronously.
     */
    private void openFragment(Fragment fragment) {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.container, fragment);
        transaction.commit();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        displaySelectedScreen(item.getItemId());
        // Returning true lets the navigation bar mark the item as selected, even for an id that
        // displaySelectedScreen ignores.
        return true;
    }
}
