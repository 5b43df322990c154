/*
 * Wraps the default SharedPreferences with typed getters and setters. A getter returns the stored
 * value, or the given default when the key is absent, and each setter writes one key and commits
 * it synchronously.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefsStore {
	private SharedPreferences prefs;
	
    public PrefsStore(Context context) {
    	prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }
    
      /**
       * The boxed default is unboxed, so a null default throws NullPointerException, and a key
       * stored with another type throws ClassCastException.
       */
      public Boolean getBoolean(String pref, Boolean def1 ){	
		return prefs.getBoolean( pref, def1);
    }
    public Float getFloat(String pref, Float def1 ){	
		return prefs.getFloat( pref, def1);
    }
     public Integer getInt(String pref, Integer def1 ){	
		return prefs.getInt( pref, def1);
    }

    /**
     * commit blocks the calling thread until the write finishes and its result is ignored; any
     * exception, such as a null value failing to unbox, is printed and dropped.
     */
    public void setBoolean(String pref, Boolean data) {
    	try {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	editor.putBoolean(pref, data );
	    	editor.commit();
    	}
		catch (Exception e){
			e.printStackTrace();
		}
    }    
    public void setFloat(String pref, Float data) {
    	try {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	editor.putFloat(pref, data );
	    	editor.commit();
    	}
		catch (Exception e){
			e.printStackTrace();
		}
    }
    public void setInt(String pref, Integer data) {
    	try {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	editor.putInt(pref, data );
	    	editor.commit();
    	}
		catch (Exception e){
			e.printStackTrace();
		}
    }
}
