/*
 * Main screen hosting the Www page that lists streams. It reacts to three page messages registered
 * with onJs: streamClick opens PlayerActivity for rtmp streams and the browser otherwise,
 * streamStart begins streaming, and user stores the signed-in user in App.session and fills the
 * drawer header. streamStart goes to StreamActivity with the user's room, loads the page's start
 * route when the user has no room, or reopens this screen when nobody is signed in. A static
 * counter limits auto-start to the first creation.
 */
package com.callenor.live;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends BaseActivity
{
    ImageButton mStartStream;
    Button    buttonLogin;
    TextView  userNick;
    ImageView userAvatar;
    AppSettings settings;
    Www www;
    /**
     * Static, so it counts every instance created in the process, including each one made by
     * start(MainActivity.class).
     */
    static int createdCount = 0;


    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_main );
        // menu() sets header, so the header lookups below must come after it.
        menu();
        createdCount++;

        if( header != null ) {
            userNick = (TextView) header.findViewById( R.id.userNickName );
            userAvatar = (ImageView) header.findViewById(R.id.userAvatar );
            buttonLogin = (Button) header.findViewById( R.id.buttonLogin );
            buttonLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    start(MainActivity.class);
                }
            });
        }
        settings = new AppSettings();

        www = (Www) findViewById( R.id.streamsWww );
        mStartStream = (ImageButton) findViewById( R.id.startStream );
        mStartStream.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view )
            {
                streamStart();
            }
        } );

        // optString yields "" for missing keys, so a message without type takes the browser
        // branch. Example: {type:"rtmp", alias:"a", urlEmbed:"u"} starts PlayerActivity with
        // chatUrl "u" and roomAlias "a".
        www.onJs( "streamClick", new Www.JSMess() {
            @Override
            public void mess( JSONObject data ) {
                String alias = data.optString("alias");
                String type = data.optString("type");
                String url = data.optString("url");
                String urlEmbed = data.optString("urlEmbed");

                if(type.equals("rtmp")) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("chatUrl", urlEmbed);
                    params.put("roomAlias", alias);
                    start(PlayerActivity.class, params);
                }else{
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }
            }
        } );
        www.onJs( "streamStart", new Www.JSMess() {
            @Override
            public void mess( JSONObject data ) {
                streamStart();
            }
        } );
        www.onJs( "user", new Www.JSMess() {
            @Override
            public void mess( final JSONObject user ) {
                App.log("set user: "+user);

                // Stored before branching so that streamStart reads this user.
                App.session.user = user;

                // Auto-start only on the first creation. After streaming and coming back through
                // start(MainActivity.class) the count is at least 2, so streaming does not start
                // again by itself.
                if (settings.streamOnLaunch && createdCount==1) {
                    streamStart();
                }else{
                    // Views are changed on the UI thread because these handlers, like streamStart,
                    // run on the WebView's bridge thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mStartStream.setVisibility(View.VISIBLE);
                            setUser(user);
                        }
                    });
                }
            }
        } );
    }

    void streamStart(){

        JSONObject user = App.session.user;
        if(user!=null){
            JSONObject room = user.optJSONObject("room");
            App.error(room);
            if(room!=null){
                Map<String, String> params = new HashMap<String, String>();
                // Same extra keys that the streamClick handler passes to PlayerActivity.
                params.put("chatUrl", room.optString("url"));
                params.put("roomAlias", room.optString("alias"));
                start(StreamActivity.class, params);
            }else{
                // The page's handlers call this on the WebView's bridge thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        www.load("/start");
                    }
                });
            }
        }else{
            // With no signed-in user, the screen is reopened rather than streaming.
            start(MainActivity.class);
        }

    }


    /**
     * The drawer's start item takes the start button's way, as StreamActivity needs the room.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.startStream) {
            streamStart();
            ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
            return true;
        }
        // Every other item keeps the base behaviour.
        return super.onNavigationItemSelected(item);
    }

    public void setUser(JSONObject user) {
        // A null userNick means the layout had no drawer header, so there is nothing to fill.
        if( userNick==null ) return;

        if(user!=null){
            String nickname = user.optString("nickname");
            String avatar = user.optString("avatar");

            userNick.setText(nickname);
            if(avatar!=null) {
                AsyncAvatar task = new AsyncAvatar(userAvatar);
                task.execute(avatar);
            }
            buttonLogin.setVisibility(View.GONE);
        }else{
            buttonLogin.setVisibility(View.VISIBLE);
            userNick.setVisibility(View.GONE);
        }

    }

    /**
     * A static nested class keeps no reference to the activity, only to the target ImageView.
     */
    static class AsyncAvatar extends AsyncTask<String, Integer, Bitmap> {

        private ImageView userAvatar;

        AsyncAvatar(ImageView userAvatar) {
            this.userAvatar = userAvatar;
        }

        @Override
        protected Bitmap doInBackground(String... src) {

            try {

                App.log("set avatar: "+src[0]);

                String url = src[0];

                // URLs not matching http(s):// are treated as relative and get App.settings.uri
                // prepended; for example "/a.png" becomes uri + "/a.png".
                if( !Utils.test(url,"^https?\\:\\/\\/.+")){
                    url = App.settings.uri+src[0];
                }
                App.log("set avatar2: "+url);

                URL newurl = new URL(url);
                InputStream in = newurl.openConnection().getInputStream();
                // decodeStream returns null for data it cannot decode, and onPostExecute then
                // leaves the image unchanged.
                Bitmap mIcon_val = BitmapFactory.decodeStream(in);
                in.close();
                return mIcon_val;
            } catch (IOException e) {

                App.error(e);
                return null;
            }
        }

        /**
         * Runs on the UI thread, so setting the image here is allowed.
         */
        protected void onPostExecute(Bitmap bit) {
            if(bit!=null) {
                userAvatar.setImageBitmap(bit);
            }
        }

    }

}
