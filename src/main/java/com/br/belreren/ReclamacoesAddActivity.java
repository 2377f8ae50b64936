/*
 * Screen for writing a complaint with attached voice notes. Holding the mic button records an
 * AMR-NB .3gp clip into the app's external files directory. Releasing it stops the recorder and
 * appends a {label, path} pair to the list behind the RecyclerView. Tapping a row's icon toggles
 * playback of that file through one MediaPlayer, and the trash icon deletes the file and its row.
 * The recorder and player fields are shared by touch handling, list clicks and onPause, which
 * releases both. The save menu item only logs.
 */
package com.br.belreren;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.br.belreren.adapter.ReclamacaoMediaListAdapter;
import com.br.belreren.interfaces.RecyclerViewOnClickListenerHack;
import com.br.belreren.main_app.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReclamacoesAddActivity extends AppCompatActivity implements RecyclerViewOnClickListenerHack {
    private static final String LOG_TAG = "RECLAMACOES_ADD";
    /**
     * Only has to match the case in onRequestPermissionsResult.
     */
    private static final int REQUEST_MICROPHONE = 29;
    private Toolbar toolbar;
    private ImageView fab;
    private RecyclerView recyclerView;
    private ReclamacaoMediaListAdapter adapter;
    /**
     * Each entry is {display label, absolute file path}; index 1 is read for playback and
     * deletion.
     */
    private List<String[]> list;
    /**
     * Static, so it is shared by every instance of this activity; each generateTempFileName
     * overwrites it and stoprecord reads it when it adds a row.
     */
    private static String mFileName = null;
    private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;
    private EditText txtDescricao;
    /**
     * True only between a successful start and either completion or stopPlaying; it decides
     * whether a tap starts or stops playback.
     */
    private Boolean isPlaying = false;
    /**
     * The icon tapped last; setPlayIcon resets this view, so the end of playback restores the icon
     * of whichever row was clicked most recently.
     */
    private ImageView viewItemClicked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reclamacoes_add);

        // Set the actionBar
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.nova_reclamacao);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        fab = (ImageView) findViewById(R.id.btnMic);
        txtDescricao = (EditText) findViewById(R.id.txtDescricao);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        list = new ArrayList<>();

        populateListener();
        populateRecyclerView();
    }

    private void populateRecyclerView() {
        adapter = new ReclamacaoMediaListAdapter(ReclamacoesAddActivity.this, list);
        recyclerView.setLayoutManager(new LinearLayoutManager(ReclamacoesAddActivity.this, LinearLayoutManager.VERTICAL, false));
        adapter.setRecyclerViewOnClickListenerHack(ReclamacoesAddActivity.this);
        recyclerView.setAdapter(adapter);
    }

    private void populateListener() {
        fab.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    fab.setImageDrawable(ContextCompat.getDrawable(ReclamacoesAddActivity.this, R.drawable.ic_mic_red_24dp));
                    // Stops ancestors from intercepting the rest of the gesture, so the matching
                    // UP or CANCEL reaches this listener and stoprecord runs.
                    fab.getParent().requestDisallowInterceptTouchEvent(true);
                    vibrate();
                    startrecord();
                } else if ((event.getAction() == MotionEvent.ACTION_UP) ||
                        (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                    // CANCEL is handled like UP, so an interrupted press still stops and releases
                    // the recorder.
                    fab.setImageDrawable(ContextCompat.getDrawable(ReclamacoesAddActivity.this, R.drawable.ic_mic_black_24dp));
                    vibrate();
                    stoprecord();
                }
                // Lets the view's own touch handling see the event too; returning true claims the
                // gesture, so later events keep arriving here.
                v.onTouchEvent(event);
                return true;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // If the button's release comes after this, stoprecord finds mRecorder null and adds no
        // row for the cut-off recording.
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }

        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            // Cleared so the next tap builds a new player rather than calling stopPlaying on a
            // null mPlayer.
            isPlaying = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_reclamacoes_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Saving only logs the item; every item, this one included, then also goes to super.
            case R.id.action_save_reclamacao:
                Log.w("MENU ITEM SAVE", item.toString());
                break;
            case android.R.id.home:
                this.finish();
                break;
            default:
        }

        return super.onOptionsItemSelected(item);
    }

    private void startrecord() {
        // Only API 23 and above can have RECORD_AUDIO ungranted at run time; on older versions the
        // install-time grant is relied on.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(ReclamacoesAddActivity.this, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.w(LOG_TAG,"Entrou no if");

                // The result arrives in onRequestPermissionsResult
                ActivityCompat.requestPermissions(ReclamacoesAddActivity.this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        REQUEST_MICROPHONE);

                // The press that asked for permission records nothing, and its release finds
                // mRecorder null; the user must press again once access is granted.
                return;
            }
        }

        // Each recording gets its own name, AUDIO followed by the yyyyMMdd_HHmmss timestamp, with
        // a .3gp extension.
        generateTempFileName();

        // MediaRecorder needs the source set before the output format, and the format set before
        // the file and encoder, then prepare before start; another order throws
        // IllegalStateException.
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setOutputFile(mFileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        // A recorder that fails to prepare is released unstarted, so stoprecord, on the button's
        // release, finds none to stop.
        try {
            mRecorder.prepare();
        } catch (IOException e) {
            Log.e(LOG_TAG, "prepare() failed");
            mRecorder.release();
            mRecorder = null;
            return;
        }

        mRecorder.start();
    }

    private void stoprecord() {
        if (mRecorder != null) {
            try {
                // stop throws a RuntimeException when nothing valid was captured, for example on a
                // very short tap; then no row is added and a toast asks the user to press and
                // hold.
                mRecorder.stop();
                // The label number comes from the current size, so with two rows the new one is
                // "Audio 3"; after a deletion, labels can repeat.
                list.add(new String[]{"Audio " + (list.size()+1), mFileName});
                adapter.notifyDataSetChanged();
            } catch (RuntimeException e) {
                Log.w("MEDIA RECORD", getString(R.string.nenhum_arquivo_valido_para_salvar));
                Toast.makeText(ReclamacoesAddActivity.this, getString(R.string.pressione_e_segure_para_salvar), Toast.LENGTH_SHORT).show();
            }

            // Runs whether or not stop succeeded, so every press ends with no recorder held.
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
        }
    }

    private void vibrate() {
        // Any failure to get or use the vibrator is only logged, so recording still goes ahead;
        // the buzz lasts 200 ms.
        try {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void generateTempFileName() {
        String sound = "AUDIO";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String currentDateTime = sdf.format(new Date());
        String newFileName = sound + currentDateTime;

        // getExternalFilesDir(null) is the app-specific external directory, where the app can
        // write without a storage permission.
        mFileName = ReclamacoesAddActivity.this.getExternalFilesDir(null).toString();
        mFileName += "/" + newFileName + ".3gp";

        Log.w(LOG_TAG, "Filename: " + mFileName);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        Log.w(LOG_TAG, "Permissao Result");
        // Only REQUEST_MICROPHONE is handled; any other code is ignored.
        switch (requestCode) {
            case REQUEST_MICROPHONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Granting does not start a recording; the toast asks the user to try the
                    // button again.
                    Toast.makeText(ReclamacoesAddActivity.this, getString(R.string.tente_novamente), Toast.LENGTH_SHORT).show();

                } else {

                    // permission denied
                    Log.w(LOG_TAG, "DENIED: " + (grantResults.length > 0 ? String.valueOf(grantResults[0]) : "cancelled"));
                    Toast.makeText(ReclamacoesAddActivity.this, getString(R.string.para_enviar_audio_precisamos_acessar_seu_microfone), Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    @Override
    public void onClickListener(View view, int position) {
        // The adapter passes the inner view that was tapped, so its id tells play from delete.
        if (view.getId() == R.id.imgIcon) {
            Log.w("PLAY", "Clicou no pay");
            viewItemClicked = (ImageView) view;
            playAudioFile(list.get(position)[1]);
        }

        if (view.getId() == R.id.imgTrash) {
            viewItemClicked = (ImageView) view;
            deleteItem(position);
        }
    }

    @Override
    public void onLongPressClickListener(View view, int position) {

    }

    private void playAudioFile(String filePath) {
        // While any file is playing, a tap on any row's icon stops the current playback; it does
        // not switch to the tapped file.
        if (!isPlaying) startPlaying(filePath);
        else stopPlaying();
    }

    private void startPlaying(String filePath) {
        // On completion, playCompleted clears isPlaying and restores the last clicked icon.
        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                playCompleted();
            }

        });

        try {
            mPlayer.setDataSource(filePath);
            mPlayer.prepare();
            mPlayer.start();
            isPlaying = true;
        } catch (IOException e) {
            Log.e(LOG_TAG, "prepare() failed");
        }
    }

    private void stopPlaying() {
        // Reached only while isPlaying is true, which is set only after a successful start and
        // cleared whenever the player is released, so mPlayer is non-null here.
        mPlayer.release();
        mPlayer = null;
        isPlaying = false;
        setPlayIcon();
    }

    private void playCompleted() {
        isPlaying = false;
        setPlayIcon();
    }

    private void setPlayIcon() {
        viewItemClicked.setImageResource(R.drawable.ic_play_circle_filled_black_24dp);
    }

    private void deleteItem(int position) {
        File file = new File(list.get(position)[1]);
        // The row is removed only if the file was actually deleted. notifyDataSetChanged rebinds
        // every row, so positions after the removed one shift down and stay in step with the list.
        if (file.delete()) {
            list.remove(position);
            adapter.notifyDataSetChanged();
        }
    }
}
