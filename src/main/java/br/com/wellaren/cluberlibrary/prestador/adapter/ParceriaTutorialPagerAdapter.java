package br.com.wellaren.cluberlibrary.prestador.adapter;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.fragment.ParceriaTutorialPageFragment;

/**
 * The partnership tutorial: one page per step, each a title and a text. The tab strip bound to
 * the pager shows one dot per page, so the pages have no titles of their own.
 */
public class ParceriaTutorialPagerAdapter extends FragmentPagerAdapter
{
    /**
     * Title and text of each page, in order.
     */
    private static final int[][] PAGINAS = {
            {R.string.parceria_tutorial_buscar_titulo, R.string.parceria_tutorial_buscar_texto},
            {R.string.parceria_tutorial_parceria_titulo, R.string.parceria_tutorial_parceria_texto},
            {R.string.parceria_tutorial_compra_titulo, R.string.parceria_tutorial_compra_texto},
    };

    private Activity activity;

    public ParceriaTutorialPagerAdapter(FragmentManager fm, Activity activity)
    {
        super(fm);
        this.activity = activity;
    }

    @Override
    public Fragment getItem(int position)
    {
        return ParceriaTutorialPageFragment.newInstance(
                activity.getString(PAGINAS[position][0]),
                activity.getString(PAGINAS[position][1]));
    }

    @Override
    public int getCount()
    {
        return PAGINAS.length;
    }
}
