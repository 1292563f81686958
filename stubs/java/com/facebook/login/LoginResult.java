// Stand-in for com.facebook.login.LoginResult (Facebook Android SDK, served only as an AAR). The
// app only names it as the type argument of its login callback and never starts a login.
package com.facebook.login;

public class LoginResult {
}
