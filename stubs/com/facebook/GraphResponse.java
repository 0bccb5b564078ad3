/*
 * Stand-in for the Facebook SDK's GraphResponse (com.facebook.android:facebook-login).
 */
package com.facebook;

public class GraphResponse {
}
