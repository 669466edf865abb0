/*
 * Supplies the two ChatFragment pages of one request to a ViewPager, and gives each page the same
 * request, destination and request type. FragmentPagerAdapter calls getItem only when no fragment
 * exists yet for a position and reuses that fragment afterwards, so values changed later do not
 * reach pages already created.
 */
package br.com.wellaren.cluberlibrary.prestador.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.fragment.ChatFragment;

/**
 * The two chat pages of one request. The page index is the chat type ChatFragment takes: 0 is the
 * chat with the client, 1 the chat with the administrator.
 */
public class ChatTabPagerAdapter extends FragmentPagerAdapter
{
    /**
     * A fixed page count; the position == 0 test in getPageTitle relies on only positions 0 and 1
     * existing.
     */
    public static final int FRAGMENT_COUNT = 2;

    private Context context;
    private long solicitacaoId;
    private long destinoId;
    private int tipoSolicitacao;

    public ChatTabPagerAdapter(FragmentManager fm, Context context, long solicitacaoId, long destinoId, int tipoSolicitacao)
    {
        super(fm);
        this.context = context;
        this.solicitacaoId = solicitacaoId;
        this.destinoId = destinoId;
        this.tipoSolicitacao = tipoSolicitacao;
    }

    @Override
    public Fragment getItem(int position)
    {
        return ChatFragment.newInstance(position, solicitacaoId, destinoId, tipoSolicitacao);
    }

    @Override
    public int getCount()
    {
        return FRAGMENT_COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        // Any position other than 0 gets the administrator chat title.
        return context.getString(position == 0 ? R.string.tab_item_chat_cliente : R.string.tab_item_chat_admin);
    }
}
