/*
 * Stand-in for xUtils' RequestParams (not served by any registry). The app only creates one and
 * sends it nowhere, so it holds nothing.
 */
package com.lidroid.xutils.http.client;

public class RequestParams {
}
