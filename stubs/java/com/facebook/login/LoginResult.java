// Stand-in for the Facebook SDK's LoginResult: a finished login; the token it brought is the current one.
package com.facebook.login;

public class LoginResult {
}
