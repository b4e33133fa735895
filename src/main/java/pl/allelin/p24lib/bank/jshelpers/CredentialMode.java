/*
 * Records which credential the last page setter supplied; saveCredentials picks the listener
 * callback from it.
 */
package pl.allelin.p24lib.bank.jshelpers;

enum CredentialMode {
    CREDENTIALS,
    LOGIN,
    PASSWORD;
}
