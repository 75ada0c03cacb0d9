/*
 * register stores one process-wide listener that Channel.reciver looks up on every delivered
 * message.
 */
package kd.bos.msgjet;

/**
 * 消息中转接收者：各通道收到广播后交给登记的监听器
 */
public interface MsgReceiveListener {

    void recive(String msg);

    /**
     * 登记本节点的接收者，后登记的替换先登记的
     */
    static void register(MsgReceiveListener listener) {
        ListenerHolder.listener = listener;
    }

    /**
     * 当前登记的接收者，未登记时为 null
     */
    static MsgReceiveListener getRegistered() {
        return ListenerHolder.listener;
    }
}

/**
 * Interface fields are implicitly final, so the mutable slot lives here; volatile makes a new
 * registration visible to receiving threads.
 */
final class ListenerHolder {
    static volatile MsgReceiveListener listener;

    private ListenerHolder() {
    }
}
