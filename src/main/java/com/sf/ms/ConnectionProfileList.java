/*
 * Keeps up to five connection profiles in memory and mirrors them to the default SharedPreferences
 * as a JSON array string under the "profiles" key. A single instance is created on first request
 * and loads the list then. setProfile and deleteProfile change the list and rewrite the whole
 * array each time. The getters search the in-memory list by name or device ID.
 */
package com.sf.ms;

import static android.content.ContentValues.TAG;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConnectionProfileList {

    /**
     * getProfiles returns this list itself, so edits that callers make to it or to its profiles
     * change the stored set at the next save.
     */
    private ArrayList<ConnectionProfile> profiles = new ArrayList<>();

    static final int MAX_PROFILES = 5;

    SharedPreferences sharedPref = null;


    /**
     * Created by the first getInstance call; later calls ignore their Context argument and return
     * the same object.
     */
    private static ConnectionProfileList instance = null;

    private ConnectionProfileList(Context ctx){
        sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        load();
    }

    static ConnectionProfileList getInstance(Context ctx){
        if(instance == null){
            instance = new ConnectionProfileList(ctx);
        }
        return instance;
    }

    private void load(){
        profiles.clear();

        try {
            // The fallback "{}" is a JSON object, not an array. With nothing saved, the JSONArray
            // constructor throws, the error is logged and the list stays empty.
            String pp = sharedPref.getString("profiles", "{}");
            JSONArray root = new JSONArray(pp);

            for (int ii = 0; ii < root.length(); ii++) {
                JSONObject profileData = root.getJSONObject(ii);

                ConnectionProfile p = new ConnectionProfile();
                p.setPanelModelIndex(profileData.optInt("panelModelIndex"));
                // save leaves out a field that is null, so a missing key loads as null again. The
                // two indexes use optInt and default to 0.
                p.setProfileName(profileData.optString("profileName", null));
                p.setDeviceID(profileData.optString("deviceID", null));
                p.setGrupoSuscriptor(profileData.optString("grupoSuscriptor", null));
                p.setPassword(profileData.optString("password", null));
                p.setCamaraIndex(profileData.optInt("camaraIndex"));
                profiles.add(p);
            }
        } catch (Exception e) {
            Log.d(TAG, "json error: " + e);
        }
    }

    private void save() {
        try{
            JSONArray root = new JSONArray();
            for (ConnectionProfile p:profiles) {
                JSONObject profileData = new JSONObject();
                profileData.put("panelModelIndex", p.getPanelModelIndex());
                profileData.put("profileName", p.getProfileName());
                profileData.put("deviceID", p.getDeviceID());
                profileData.put("grupoSuscriptor", p.getGrupoSuscriptor());
                profileData.put("password", p.getPassword());
                profileData.put("camaraIndex", p.getCamaraIndex());
                root.put(profileData);
            }
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("profiles", root.toString());
            // commit writes synchronously before returning.
            editor.commit();

        } catch (Exception e) {
            Log.d(TAG, "json error: " + e);
        }
    }

    ArrayList<ConnectionProfile> getProfiles(){
        return profiles;
    }

    ConnectionProfile getProfileByName(String profileName){
        ConnectionProfile ret = null;

        if(profileName == null){
            return null;
        }

        for (ConnectionProfile p:profiles) {
            // Because the argument's equals is called, profiles whose name is null never match.
            if(profileName.equals(p.getProfileName())){
                ret = p;
                break;
            }
        }

        return ret;
    }

    ConnectionProfile getProfileById(String deviceId){
        ConnectionProfile ret = null;

        if(deviceId == null){
            return null;
        }

        for (ConnectionProfile p:profiles) {
            if(deviceId.equals(p.getDeviceID())){
                ret = p;
                break;
            }
        }

        return ret;
    }

    void setProfile(ConnectionProfile profile){

        // A duplicate name or a full list quietly leaves the new profile out. save still runs in
        // every case, which also stores any edits made to profiles already in the list.
        if( (getProfileByName(profile.getProfileName()) == null) && (!isFull())){
            profiles.add(profile);
        }

        save();
    }

    void deleteProfile(String name){

        if(name == null){
            return;
        }

        for(int ii = 0; ii < profiles.size(); ii++ ) {
            if(name.equals(profiles.get(ii).getProfileName())){
                // Only the first profile with that name is removed, and the list is saved only
                // when something was removed.
                profiles.remove(ii);
                save();
                break;
            }
        }
    }




    boolean isFull(){
        // With MAX_PROFILES at 5, a sixth add is refused.
        return (profiles.size() >=MAX_PROFILES);
    }

}
