/*
 * AssinaturaView collects every touch stroke into one Path and tracks whether anything was drawn.
 * Confirming is refused while the pad is empty. Otherwise the path is drawn onto a white bitmap
 * the size of the pad, shrunk to at most LARGURA_MAXIMA wide with the same proportions, compressed
 * at JPEG quality 90 and returned as the result. The clear button resets both the path and the
 * empty flag that confirm checks first.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.R;

import java.io.ByteArrayOutputStream;

/**
 * The receiver signs on the pad. Confirming returns RESULT_OK with the signature as a JPEG in
 * Base64 under EXTRA_BITMAP, which SolicitacaoRealizarEntregaActivity sends as the proof of
 * delivery.
 */
public class AssinaturaActivity extends BaseActivity {

    /**
     * Result key the caller reads the Base64 text from.
     */
    public static final String EXTRA_BITMAP = "EXTRA_BITMAP";

    /**
     * Wider signatures are scaled down to this width, as the photos sent are at most 640 px.
     */
    private static final int LARGURA_MAXIMA = 640;

    private AssinaturaView assinaturaView;
    private Button btnLimpar;
    private Button btnConfirmar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assinatura);
        setDisplayHomeAsUpEnabled(true, true);

        assinaturaView = findViewById(R.id.assinatura_view);
        btnLimpar = findViewById(R.id.assinatura_btn_limpar);
        btnConfirmar = findViewById(R.id.assinatura_btn_confirmar);

        btnLimpar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                assinaturaView.limpar();
            }
        });
        btnConfirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmar();
            }
        });
    }

    private void confirmar() {
        // vazia stays true until the first ACTION_DOWN, so opening the screen and confirming at
        // once only shows the toast.
        if (assinaturaView.isVazia()) {
            Toast.makeText(this, R.string.msg_assinatura_vazio, Toast.LENGTH_LONG).show();
            return;
        }

        Bitmap bitmap = assinaturaView.getBitmap();
        if (bitmap.getWidth() > LARGURA_MAXIMA) {
            // Multiplying before dividing keeps precision: 1080x600 gives 600*640/1080 = 355.
            // Math.max keeps a very flat pad valid: 1000x1 gives 640/1000 = 0, raised to 1.
            int altura = Math.max(1, bitmap.getHeight() * LARGURA_MAXIMA / bitmap.getWidth());
            // The true flag turns on bilinear filtering, so lines stay smooth when scaled down.
            bitmap = Bitmap.createScaledBitmap(bitmap, LARGURA_MAXIMA, altura, true);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG stores no transparency, which is why getBitmap paints the background white first.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);

        Intent data = new Intent();
        // NO_WRAP puts the encoded text on a single line with no line breaks.
        data.putExtra(EXTRA_BITMAP, Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Drawing pad: each touch stroke is added to one path, drawn in black.
     */
    public static class AssinaturaView extends View {

        /**
         * Strokes are never split into separate paths. One drawPath call redraws the whole
         * signature.
         */
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Set by the first touch and reset only by limpar. It decides whether confirm goes ahead.
         */
        private boolean vazia = true;

        public AssinaturaView(Context context, AttributeSet attrs) {
            super(context, attrs);

            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // 3 dp converted to pixels: at density 2 the stroke is 6 px wide.
            paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // getActionMasked strips the pointer index, so extra fingers arrive as
            // ACTION_POINTER_* and fall to default. getX and getY read the first pointer only.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(event.getX(), event.getY());
                    // A tap alone leaves a dot.
                    path.lineTo(event.getX() + 0.1f, event.getY());
                    vazia = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Points batched into one event are drawn too, so fast strokes stay smooth.
                    for (int i = 0; i < event.getHistorySize(); i++)
                        path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                    path.lineTo(event.getX(), event.getY());
                    break;
                default:
                    // Returning true keeps the view receiving the gesture without redrawing.
                    // Returning true on ACTION_DOWN is what makes the MOVE events arrive.
                    return true;
            }
            // Triggers onDraw, which draws the updated path.
            invalidate();
            return true;
        }

        public boolean isVazia() {
            return vazia;
        }

        public void limpar() {
            path.reset();
            vazia = true;
            invalidate();
        }

        /**
         * The signature on a white background, the size of the pad.
         */
        public Bitmap getBitmap() {
            // createBitmap throws for a width or height of 0, which getWidth and getHeight return
            // before layout. Math.max keeps both at least 1.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(path, paint);
            return bitmap;
        }
    }
}
