/*
 * Shows the license list built by License.createList from the app resources, with LicenseAdapter
 * and a divider between rows. It makes no network call. It extends AppCompatActivity directly, so
 * it installs its own toolbar as the action bar and handles Up itself by finishing.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.adapter.LicenseAdapter;
import br.com.wellaren.cluberlibrary.prestador.classe.License;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;

/**
 * Lists the open-source licenses of License.createList. Tapping one opens its link in the browser.
 */
public class LicenseActivity extends AppCompatActivity {

    private RecyclerView recyclerView;

    /**
     * TextUtils.isEmpty treats null as empty, so a license with no link ignores the tap.
     */
    private RecyclerViewListenerHack.OnClickListener<License> listClickListener = new RecyclerViewListenerHack.OnClickListener<License>() {
        @Override
        public void onClickListener(View view, int position, License license) {
            if (!TextUtils.isEmpty(license.getLink())) {
                // A missing browser is only printed, as the app does for its other links.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(license.getLink())));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // Null when the theme provides no action bar. In that case the Up arrow is simply not
        // enabled.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = findViewById(R.id.license_recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        recyclerView.setAdapter(new LicenseAdapter(this, License.createList(getResources()), listClickListener, null));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen. Any other item goes to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
