/*
 * Shows the partnership tutorial as swipeable pages with a tab strip linked to them. onCreateView
 * finds the TabLayout and ViewPager, then setupTabs attaches a ParceriaTutorialPagerAdapter and
 * links the tabs to the pager.
 */
package br.com.wellaren.cluberlibrary.prestador.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.adapter.ParceriaTutorialPagerAdapter;

import com.google.android.material.tabs.TabLayout;

public class ParceriaTutorialFragment extends Fragment {
    private static final String TAG = ParceriaTutorialFragment.class.getSimpleName();

    private Activity activity;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;

    //region Single Instance

    public ParceriaTutorialFragment() {
        // Required empty public constructor
    }

    public static ParceriaTutorialFragment newInstance() {
        return new ParceriaTutorialFragment();
    }

    //endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_parceria_tutorial, container, false);

        // Must be set before setupTabs, which passes it to the pager adapter.
        activity = getActivity();

        mTabLayout = view.findViewById(R.id.parceria_tutorial_tabs);
        mViewPager = view.findViewById(R.id.parceria_tutorial_viewpager);

        setupTabs();

        return view;
    }

    private void setupTabs() {
        // The child fragment manager keeps the page fragments nested inside this fragment.
        ParceriaTutorialPagerAdapter mPagerAdapter = new ParceriaTutorialPagerAdapter(getChildFragmentManager(), activity);

        mViewPager.setAdapter(mPagerAdapter);
        // The true argument makes the tabs refresh when the adapter's data changes.
        mTabLayout.setupWithViewPager(mViewPager, true);
    }
}
