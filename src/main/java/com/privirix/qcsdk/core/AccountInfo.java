package com.privirix.qcsdk.core;

/**
 * One account as the SDK holds it: who it is, how it logged in, and the tokens the server gave it.
 */
public final class AccountInfo {

    /**
     * The order matters: LoginSuccessTask and AccountInfoActivity switch on the ordinals.
     */
    public enum AccountType {
        /**
         * None comes first, with ordinal 0, and is the starting value of both accountType and
         * loginType.
         */
        None,
        Normal,
        Guest,
        Google,
        Facebook,
    }

    public AccountType accountType = AccountType.None;
    public AccountType loginType = AccountType.None;
    public String accountName = null;
    public String password = null;
    // the Google or Facebook user id, sent as oauth_id
    public String userId = null;
    public String email = null;
    public String phone = null;
    public String accessToken = null;
    public String gameToken = null;
    public long expireTime = 0;
    public boolean gameTokenFetched = false;
    // a social login made to bind a legacy account (GlobalFlags.legacyBinding)
    public boolean legacyMode = false;
    // registered from the bind flow (RegisterActivity mode 2): bind the new account to this one
    public boolean bindDevice = false;
    public boolean bindPending = false;
    public boolean saveAccount = false;
    public boolean savePassword = false;

    public AccountInfo() {
    }

    /**
     * Copies every field one by one, so a field added to the class must also be added here or the
     * copy loses it.
     */
    public AccountInfo(AccountInfo other) {
        this.accountType = other.accountType;
        this.loginType = other.loginType;
        this.accountName = other.accountName;
        this.password = other.password;
        this.userId = other.userId;
        this.email = other.email;
        this.phone = other.phone;
        this.accessToken = other.accessToken;
        this.gameToken = other.gameToken;
        this.expireTime = other.expireTime;
        this.gameTokenFetched = other.gameTokenFetched;
        this.legacyMode = other.legacyMode;
        this.bindDevice = other.bindDevice;
        this.bindPending = other.bindPending;
        this.saveAccount = other.saveAccount;
        this.savePassword = other.savePassword;
    }

    /**
     * The type names the game sees in Session.toJson ("PriviRix", "Guest", "Google", "Facebook"),
     * in any letter case; anything else is None.
     */
    public static AccountType fromName(String name) {
        // equalsIgnoreCase(null) is false, so a null name falls through to None. "PriviRix" maps
        // to Normal, while the server's name for Normal is "account".
        if ("PriviRix".equalsIgnoreCase(name)) {
            return AccountType.Normal;
        } else if ("Guest".equalsIgnoreCase(name)) {
            return AccountType.Guest;
        } else if ("Google".equalsIgnoreCase(name)) {
            return AccountType.Google;
        } else if ("Facebook".equalsIgnoreCase(name)) {
            return AccountType.Facebook;
        }
        return AccountType.None;
    }

    /**
     * The server's type names: "account", "guest", "google", "facebook"; anything else is None.
     */
    public static AccountType parseAccountType(String type) {
        // Unlike fromName this matches letter case exactly: "Guest" or "ACCOUNT" give None, and so
        // does null.
        if ("account".equals(type)) {
            return AccountType.Normal;
        } else if ("guest".equals(type)) {
            return AccountType.Guest;
        } else if ("google".equals(type)) {
            return AccountType.Google;
        } else if ("facebook".equals(type)) {
            return AccountType.Facebook;
        }
        return AccountType.None;
    }
}
