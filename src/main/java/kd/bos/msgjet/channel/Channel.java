/*
 * Channel implementations call the shared reciver constant for each incoming message, which
 * forwards to whatever listener is registered at that moment.
 */
package kd.bos.msgjet.channel;

import kd.bos.msgjet.MsgReceiveListener;

/**
 * 消息中转通道：集群内广播消息并把收到的消息交给 reciver
 */
public interface Channel {

    /**
     * 转交给 MsgReceiveListener.register 登记的接收者，每次调用时才查找；未登记时丢弃
     */
    MsgReceiveListener reciver = msg -> {
        MsgReceiveListener listener = MsgReceiveListener.getRegistered();
        if (listener != null) {
            listener.recive(msg);
        }
    };

    void send(String msg);

    void registerCustomer();
}
