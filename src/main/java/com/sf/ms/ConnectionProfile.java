/*
 * Holds one saved connection setup: a profile name, device ID, subscriber group, password and two
 * selection indexes, with plain getters and setters. ConnectionProfileList writes each field to
 * JSON under the field's own name and reads it back the same way.
 */
package com.sf.ms;

public class ConnectionProfile {

    /**
     * Stored as an index; if it is missing from the saved JSON, it loads as 0.
     */
    protected int panelModelIndex;
    protected String profileName;
    protected String deviceID;
    protected String grupoSuscriptor;
    protected String password;
    protected int camaraIndex;

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getGrupoSuscriptor() {
        return grupoSuscriptor;
    }

    public void setGrupoSuscriptor(String grupoSuscriptor) {
        this.grupoSuscriptor = grupoSuscriptor;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getPanelModelIndex() {
        return panelModelIndex;
    }

    public void setPanelModelIndex(int panelModelIndex) {
        this.panelModelIndex = panelModelIndex;
    }


    public void setCamaraIndex(int camaraIndex) {
        this.camaraIndex = camaraIndex;
    }

    public int getCamaraIndex() {
        return camaraIndex;
    }
}
