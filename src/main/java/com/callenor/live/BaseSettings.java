/*
 * Maps a named settings JSONObject onto the public, non-transient fields that a subclass declares,
 * using reflection. loadSettings copies each stored key into the field of the same name, and save
 * collects those fields into a new object for App.putSettings. loadSettings is separate from the
 * constructor because subclass field initializers run after this constructor and would overwrite
 * the loaded values.
 */
package com.callenor.live;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;

import org.json.JSONObject;

class BaseSettings {
    private String _name;
    protected JSONObject _settings;
    BaseSettings( String name ){
        _name = name;
        _settings = App.getSettings( _name );
    }
    protected void loadSettings(){
        Iterator<String> iter = _settings.keys();
        while ( iter.hasNext() )
        {
            String key = iter.next();
            try
            {
                Object value = _settings.get( key );
                // getDeclaredField looks only at the runtime class. An unknown key throws, is
                // logged, and is skipped.
                Field field = getClass().getDeclaredField( key );
                if( !Modifier.isPublic( field.getModifiers() ) || Modifier.isTransient(field.getModifiers()) ){
                    App.error("Load setting error, not public: "+key+"="+value);
                    continue;
                }
                // The JSON value's type must fit the field; a mismatch throws, is logged, and
                // leaves the default in place.
                field.set(this, value);
                App.log("Load setting: "+key+"="+value);
            }
            catch ( Exception e )
            {
                App.error( e );
            }
        }
    }

    void save()
    {
        JSONObject hash = new JSONObject();

        Field[] fields = this.getClass().getDeclaredFields();
        for(int i = 0; i < fields.length; i++) {
            Field f =fields[i];
            if( !Modifier.isPublic( f.getModifiers() ) || Modifier.isTransient(f.getModifiers()) ) {
                continue;
            }
            try {
                hash.put(f.getName(), f.get(this));
            }catch(Exception e){
                App.error(e);
            }


        }
        App.putSettings(_name, hash);
    }

}
