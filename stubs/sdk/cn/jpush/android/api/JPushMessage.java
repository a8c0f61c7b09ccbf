// Stand-in for JPush 3.x cn.jpush.android.api.JPushMessage (no registry serves the JPush SDK):
// the result of a tag/alias operation, handed to JPushMessageReceiver in its broadcast; the app only logs it.
package cn.jpush.android.api;

import java.io.Serializable;

public class JPushMessage implements Serializable {
}
