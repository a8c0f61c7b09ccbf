// Stand-in for JPush 3.x cn.jpush.android.api.TagAliasCallback (no registry serves the JPush SDK).
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
    void gotResult(int code, String alias, Set<String> tags);
}
