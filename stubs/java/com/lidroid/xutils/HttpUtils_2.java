// Stand-in for xUtils' HttpUtils under its second name: the same client.
package com.lidroid.xutils;

public class HttpUtils_2 extends HttpUtils {
}
