/*
 * Holds the ip, label and country of one server. The constructor also takes an id, a username and
 * a password, which it does not keep.
 */
package app.myApps.serverDialog.model;

/**
 * One entry of the panel's server list. Only the ip, label and country are read.
 */
public class ServerListModel {

    private String mIp;
    private String mLabel;
    private String mCountry;

    public ServerListModel(int id, String ip, String label, String username, String password, String country) {
        mIp = ip;
        mLabel = label;
        mCountry = country;
    }

    public String getmIp() {
        return mIp;
    }

    public String getmLabel() {
        return mLabel;
    }

    public String getmCountry() {
        return mCountry;
    }
}
