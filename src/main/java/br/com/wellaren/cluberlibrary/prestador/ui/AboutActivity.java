package br.com.wellaren.cluberlibrary.prestador.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.wellaren.cluberlibrary.prestador.ClUber;
import br.com.wellaren.cluberlibrary.prestador.R;

public class AboutActivity extends AppCompatActivity {

    private Activity activity;

    private TextView textVersao;
    private Button btnCopyright;

    /**
     * Created with the field, before onCreate runs, so it reads activity only at click time, once
     * onCreate has set it.
     */
    private View.OnClickListener btnCopyrightListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, LicenseActivity.class);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        activity = this;

        textVersao = findViewById(R.id.about_text_versao);

        btnCopyright = findViewById(R.id.about_btn_copyright);
        btnCopyright.setOnClickListener(btnCopyrightListener);

        // The about_versao resource takes the version name as its first argument and the version
        // code as its second.
        textVersao.setText(getString(R.string.about_versao,
                ClUber.AppBuild.VERSION_NAME,
                ClUber.AppBuild.VERSION_CODE));
    }

}
