/*
 * Shared base for the app's screens. onCreate prepares one reusable progress dialog and records
 * the orientation. The class also provides dialogs guarded by isReady, navigation helpers that
 * finish the current screen before starting the next, toolbar and drawer setup, and an options
 * menu for debug reports, version and exit. It also answers a WebView file-chooser request in
 * onActivityResult. Subclasses call setContentView before menu() or toolbar(), since both look
 * views up by id. They also set mFilePathCallback, and for camera shots mCameraPhotoPath and
 * mCameraPhotoUri, before the chooser returns; this class only reads those fields and clears the
 * callback.
 */
package com.callenor.live;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings("ALL")
public abstract class BaseActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener{
    /**
     * Drawer header view. It is set by menu() and stays null when the layout has no toolbar.
     */
    protected View       header;
    private ProgressDialog progressBar = null;
    protected Toolbar      toolbar     = null;

    /**
     * Orientation snapshot taken once in onCreate; nothing here refreshes it on a configuration
     * change.
     */
    protected int     orientation;
    protected boolean isPortrait;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );
        // One dialog per activity, reused by every overlay call. The waiting message set here
        // stays, while overlay only changes the title.
        progressBar = new ProgressDialog( this );
        progressBar.setMessage( "Ожидайте..." );
        orientation = this.getResources().getConfiguration().orientation;
        isPortrait = (orientation == 	Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Ready to render UI or show dialogs
     */
    public boolean isReady(){
        // alert and overlay check this and log instead of showing a dialog while the activity is
        // finishing or being recreated for a configuration change.
        return !isFinishing() && !isChangingConfigurations();
    }

    public void alert( String mess )
    {
        if ( isReady() )
        {
            AlertDialog.Builder alert = new AlertDialog.Builder( this )
                    .setTitle( "Сообщение" )
                    .setMessage( mess )
                    .setIcon( android.R.drawable.ic_dialog_info );
            // The button only closes the dialog; its listener does nothing.
            alert.setPositiveButton( "Закрыть", new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int which )
                {
                    // здесь можно обработать нажатие на кнопку
                }
            } );

            alert.show();
        }
        else
        {
            App.error( "activity not ready" );
        }
    }


    /**
     * A null or empty message falls back to the default loading title. show true opens the shared
     * dialog and false dismisses it. A null show fails to unbox with a NullPointerException, which
     * the catch only logs.
     */
    public void overlay( Boolean show, String message ){
        App.log("overlay: "+show);

        if ( isReady() )
        {
            try
            {
                if(message!=null && !message.isEmpty()) {
                    progressBar.setTitle( message );
                }else{
                    progressBar.setTitle( "Загружаю" );
                }
                if (show) {
                    progressBar.show();
                } else {
                    progressBar.dismiss();
                }
            }
            catch ( Exception e )
            {
                App.error( e.getMessage() );
                return;
            }
        }
        else
        {
            App.error( "activity not ready" );
        }
    }
    /**
     * Exceptions are shown with a fixed error prefix plus getMessage(). Anything else goes through
     * String.valueOf, so a null argument is shown as "null".
     */
    public void alert( Object mess )
    {
        String str = String.valueOf(mess);
        if(mess instanceof Exception){
            str = "В приложении произошла ошибка: "+((Exception) mess).getMessage();
        }
        alert(str);
    }
    /**
     * Logs the message through App.error and also shows it to the user.
     */
    public void userError( Object mess )
    {
        App.error(mess);
        alert(mess);
    }

    /**
     * Copies each entry as a string extra. It then finishes this activity before starting the
     * target, so the current screen does not stay on the back stack. A null or empty map starts
     * the target with no extras.
     */
    void start( Class c, Map<String, String> params )
    {
        Intent intent = new Intent( this, c );
        if ( params != null && !params.isEmpty() )
        {
            for ( Map.Entry<String, String> param : params.entrySet() )
            {
                intent.putExtra( param.getKey(), param.getValue() );
            }
        }
        finish();
        startActivity( intent );
    }
    void start( Class c, String key, String value )
    {
        Map<String, String> params = new HashMap<String, String>();
        // The pair is added only when both key and value are non-null and non-empty; otherwise the
        // target starts with no extras.
        if ( key != null && value != null && !key.isEmpty() && !value.isEmpty() )
        {
            params.put( key, value );
        }
        start( c, params );
    }
    void start( Class c )
    {
        // The cast selects the Map overload over the String one, which a bare null would make
        // ambiguous.
        start( c, (Map<String, String>) null );
    }


    /**
     * Requires drawer_layout and nav_view in the layout whenever a toolbar exists, since neither
     * lookup is null-checked. The drawer setup and listener are installed only when toolbar()
     * finds one.
     */
    protected void menu(){
        Toolbar toolbar = toolbar();
        if (toolbar != null) {

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            // syncState makes the toolbar's drawer icon match whether the drawer is currently
            // open.
            toggle.syncState();

            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);

            header = navigationView.getHeaderView(0);
        }
    }

    /**
     * requestWindowFeature must run before setContentView, so subclasses call this first.
     */
    protected void fullScreen(){
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
    }

    /**
     * Installs the toolbar as the action bar with an up arrow. Its navigation click reopens
     * MainActivity through start(), which finishes this screen. When menu() builds an
     * ActionBarDrawerToggle on the same toolbar, the toggle's own navigation listener replaces
     * this one.
     */
    protected Toolbar toolbar(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if( toolbar == null )return null;

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                start(MainActivity.class);
            }
        });

        return toolbar;
    }

    void sendDebugAll(){
        sendDebug( App.getDebugData() );
    }
    /**
     * Sends the text as the mess field of a debug API call. Success and failure are both reported
     * to the user with alert.
     */
    void sendDebug( String data ){

        App.log("Send debug: "+data.length()+" bytes");

        Api api = new Api(this);
        api.set("mess",data);
        api.exec("debug", new Api.ApiResult() {
            @Override
            public void success(JSONObject json) {
                BaseActivity.this.alert("Спасибо :-)");
            }
            @Override
            public void error(String mess) {
                BaseActivity.this.alert("Ошибка отправки отчета: "+mess);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate( R.menu.main, menu );
        // The appVer item's title shows App.APP_VERSION; tapping it shows App.APP_NAME.
        menu.findItem(R.id.appVer).setTitle(App.APP_VERSION);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if ( id == R.id.action_report)
        {
            sendDebugAll();
            return true;
        }
        else if ( id == R.id.appVer )
        {
            alert(App.APP_NAME);
            return true;
        }
        else if ( id == R.id.action_exit )
        {
            App.log( "exit app" );
            // finishAndRemoveTask ends this activity and also removes its task from recents.
            finishAndRemoveTask();
            return true;
        }

        return super.onOptionsItemSelected( item );
    }
    @Override
    public void onBackPressed()
    {
        // Screens without a drawer fall through to normal back handling; an open drawer is closed
        // first instead of leaving the screen.
        DrawerLayout drawer = (DrawerLayout) this.findViewById(R.id.drawer_layout);
        if(drawer!=null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Each listed item finishes this screen through start(). Only menu() registers this listener,
     * after it has already used drawer_layout, so the lookup at the end finds the drawer.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.startStream) {
            start(StreamActivity.class);
        } else if (id == R.id.streams) {
            start(MainActivity.class);
        } else if (id == R.id.settings) {
            start(SettingsActivity.class);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
    /**
     * Scales so the longer side becomes maxSize and keeps the aspect ratio. Example with maxSize
     * 1000: 4000x3000 gives ratio 1.33, so the result is 1000x750. 3000x4000 gives ratio 0.75, so
     * the result is 750x1000. A square image takes the else branch and becomes 1000x1000. Smaller
     * images are scaled up.
     */
    public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();

        float bitmapRatio = (float)width / (float) height;
        if (bitmapRatio > 1) {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    protected String mCameraPhotoPath;
    protected Uri mCameraPhotoUri;
    protected ValueCallback<Uri[]> mFilePathCallback;
    @Override
    protected void onActivityResult (int requestCode, int resultCode, @Nullable Intent intent) {
        App.log("onActivityResult: requestCode: %s, resultCode: %s", requestCode, resultCode);

        // Handles only the chooser's request code while a callback is pending. Any other result
        // goes to super.
        if (requestCode == App.FILECHOOSER_RESULTCODE && mFilePathCallback != null) {
            Uri[] result = null;
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // A null intent is taken as a camera capture into mCameraPhotoPath. If that
                    // path is also null, the result stays null.
                    if (intent == null) {
                        if (mCameraPhotoPath != null) {
                            File file = new File(mCameraPhotoPath);
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(file));
                            App.log("file from camera %s: %sx%s",mCameraPhotoPath, bitmap.getWidth(), bitmap.getHeight());
                            // Only the width is checked, so a tall 800x3000 shot is kept as is. A
                            // 4000x3000 shot is rewritten over the same file as a 1000x750 JPEG at
                            // quality 100. Either way the callback receives mCameraPhotoUri, not
                            // the file path.
                            if(bitmap.getWidth()>1000){
                                App.log("file too big, resize...");
                                Bitmap resized_bitmap = getResizedBitmap(bitmap, 1000);
                                App.log("resized");
                                FileOutputStream out = new FileOutputStream(file);
                                resized_bitmap.compress( Bitmap.CompressFormat.JPEG, 100, out);
                                out.close();
                                App.log("saved");
                            }
                            result = new Uri[]{mCameraPhotoUri};
                        }
                    } else {
                        // A picked file arrives as the intent's data string.
                        result = new Uri[]{Uri.parse(intent.getDataString())};
                    }
                } catch (Exception e){
                    App.error(e);
                    result = null;
                }
            }
            if(result!=null){
                App.log("result: "+result[0]);
            }
            // Every path answers the callback exactly once, with null meaning no file. Clearing it
            // afterwards sends later results with this code to super instead of a stale callback.
            mFilePathCallback.onReceiveValue(result);
            mFilePathCallback = null;
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

}
