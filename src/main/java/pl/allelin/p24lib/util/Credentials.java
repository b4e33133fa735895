/*
 * Mutable login and password pair, as CredentialsStore saves and loads it.
 */
package pl.allelin.p24lib.util;

/**
 * Dane logowania do banku.
 */
public class Credentials {

    public String login;
    public String password;

    public Credentials(String login, String password) {
        this.login = login;
        this.password = password;
    }
}
