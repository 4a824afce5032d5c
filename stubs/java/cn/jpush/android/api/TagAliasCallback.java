// Stand-in for JPush's TagAliasCallback: would receive the outcome of setAlias.
package cn.jpush.android.api;

public interface TagAliasCallback {
}
