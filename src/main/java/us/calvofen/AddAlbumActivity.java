/*
 * Lets the user create an album or rename one passed in under the "album" extra, using a single
 * text field. onCreate reads that extra into mAlbum, which sets the screen title and decides
 * whether saving sends an update (PUT) or a create (POST). Back navigation compares the field with
 * mAlbum, or with emptiness when there is no album, and asks before leaving with unsaved text.
 * When a request returns a non-null album, the result goes into the application's album adapters
 * that exist, and the activity finishes.
 */
package us.calvofen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;

import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBAlbum;
import us.calvofen.network.AlbumPOSTRequest;
import us.calvofen.network.AlbumPUTRequest;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;

public class AddAlbumActivity extends LBActivity {

    /**
     * Null means create mode; otherwise this is the album being edited, and updateAlbum changes it
     * in place.
     */
    private LBAlbum mAlbum  = null;
    private EditText albumEditext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_album);
        // Intent data must be read before setupView, because setupView uses mAlbum to prefill the
        // field and choose the title.
        setIntentData(getIntent());
        setupView();
    }

    @Override
    public boolean isBackable() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // With nothing changed the activity closes at once; otherwise a two-button dialog lets the
        // user save ("yes") or discard and go back ("no").
        if(isAlbumUnchange()){
            super.onBackPressed();
        } else {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setMessage(getResources().getString(R.string.photo_new_album_cancel_alert));

            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // saveAlbum can still refuse an empty field with a toast, and then the
                    // activity stays open.
                    saveAlbum();
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Calls the superclass handler directly, because calling this class's
                    // onBackPressed would show the dialog again.
                    AddAlbumActivity.super.onBackPressed();
                }
            });
            alertDialog.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.save_button_action, menu);
        // For a deactivated account the save item is inflated but hidden, so no save can start
        // from the menu.
        if (LBUtil.isAccountDeactivated(AddAlbumActivity.this)) {
            MenuItem item = menu.findItem(R.id.action_save);
            item.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch(item.getItemId()) {
            case R.id.action_save:
                saveAlbum();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    // Private Methods
    private void setIntentData(Intent intent){
        Bundle extras = intent.getExtras();
        if (extras != null){
            // A missing "album" key leaves mAlbum null, so the screen runs in create mode.
            mAlbum = extras.getParcelable("album");
        }
    }

    private void setupView(){
        albumEditext = (EditText)findViewById(R.id.albumEditext);
        if(mAlbum != null){
            albumEditext.setText(mAlbum.getTitle());
            setTitle(getResources().getString(R.string.edit_album_activity_title));
        } else {
            setTitle(getResources().getString(R.string.add_album_activity_title));
        }
    }

    private void saveAlbum(){
        // Only a zero-length string is rejected; text made only of spaces is not empty and goes
        // through.
        if (albumEditext.getText().toString().isEmpty())
            LBUtil.alertToast(AddAlbumActivity.this, getString(R.string.form_empty));
        else if(mAlbum != null) {
            updateAlbum();
        } else {
            createAlbum();
        }
    }

    private void updateAlbum() {
        // The progress dialog is handed to the request, and the success branch below dismisses it.
        final LBProgressDialog dialog = LBProgressDialog.show(this, "", getResources().getString(R.string.item_lovebyting));

        // The new title is written into mAlbum before the request so the PUT body carries it;
        // previousTitle lets onFailed restore the stored title.
        final String previousTitle = mAlbum.getTitle();
        mAlbum.setTitle(albumEditext.getText().toString());
        final AlbumPUTRequest req = new AlbumPUTRequest(AddAlbumActivity.this, dialog, mAlbum, new AlbumPUTRequest.AlbumPUTRequestCallback() {
            @Override
            public void onComplete(LBAlbum album) {
                // Only a non-null album counts as success; a null result leaves the activity open.
                if(album != null){
                    if(mApp.getAlbumAdapter() != null)
                        mApp.getAlbumAdapter().updateItem(album);
                    if(mApp.getMainAlbumAdapter() != null)
                        mApp.getMainAlbumAdapter().updateItem(album);

                    dialog.dismiss();
                    LBUtil.alertToast(AddAlbumActivity.this, getString(R.string.item_calvofen_success));
                    Intent intent = new Intent();
                    intent.putExtra("album", album);
                    // The updated album goes back to the caller under the same "album" key this
                    // screen reads on start.
                    setResult(Activity.RESULT_OK,intent);
                    finish();
                }
            }

            @Override
            public void onFailed() {
                mAlbum.setTitle(previousTitle);
            }
        });
        // The update URL is built from the album id and the user's auth token.
        req.execute(LBUtil.getURL(AddAlbumActivity.this, LBUrl.UPDATE_ALBUM.setIdAndAuthToken(String.valueOf(mAlbum.getId()), mApp.getAuthToken())));
    }

    private void createAlbum(){
        // An analytics event is logged before the request starts.
        FlurryAgent.logEvent("Share Album");
        final LBProgressDialog dialog = LBProgressDialog.show(this, "", getResources().getString(R.string.item_lovebyting));
        LBAlbum album = new LBAlbum();
        album.setTitle(albumEditext.getText().toString());

        final AlbumPOSTRequest req = new AlbumPOSTRequest(AddAlbumActivity.this, dialog, album, new AlbumPOSTRequest.AlbumPOSTRequestCallback() {
            @Override
            public void onComplete(LBAlbum album) {
                // Unlike updateAlbum, no result intent is set before finishing.
                if(album != null){
                    if(mApp.getAlbumAdapter() != null)
                        mApp.getAlbumAdapter().insertItem(album);

                    if(mApp.getMainAlbumAdapter() != null)
                        mApp.getMainAlbumAdapter().insertItem(album);

                    LBUtil.alertToast(AddAlbumActivity.this, getString(R.string.item_calvofen_success));
                    finish();
                }
            }

            @Override
            public void onFailed() {

            }
        });
        req.execute(LBUtil.getURL(AddAlbumActivity.this, LBUrl.ADD_ALBUM.setAuthToken(mApp.getAuthToken())));
    }

    /**
     * True when leaving would lose nothing: in create mode an empty field, in edit mode text equal
     * to the album's current title under a case-sensitive comparison.
     */
    private boolean isAlbumUnchange(){
        boolean isUnchange;
        if(mAlbum == null)
            isUnchange = albumEditext.getText().toString().isEmpty();
        else
            isUnchange = mAlbum.getTitle().equals(albumEditext.getText().toString());

        return isUnchange;
    }
}
