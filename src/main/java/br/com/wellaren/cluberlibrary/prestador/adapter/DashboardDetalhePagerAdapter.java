/*
 * Feeds a ViewPager one page per week of a dashboard detail: the page count is the list size, and
 * each page fragment is built from the week at its position.
 */
package br.com.wellaren.cluberlibrary.prestador.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import br.com.wellaren.cluberlibrary.prestador.classe.DashboardDetalhe;
import br.com.wellaren.cluberlibrary.prestador.fragment.DashboardDetalhePageFragment;

import java.util.List;

public class DashboardDetalhePagerAdapter extends FragmentPagerAdapter
{
    private List<DashboardDetalhe.Semana> list;

    public DashboardDetalhePagerAdapter(FragmentManager fm, List<DashboardDetalhe.Semana> list)
    {
        super(fm);
        this.list = list;
    }

    @Override
    public Fragment getItem(int position)
    {
        // The pager asks for a fragment only when none exists yet for this position, so a page it
        // keeps holds the week it was first built with.
        return DashboardDetalhePageFragment.newInstance(list.get(position));
    }

    @Override
    public int getCount()
    {
        return list.size();
    }
}
