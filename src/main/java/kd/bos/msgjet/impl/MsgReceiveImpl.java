/*
 * Splits an optional routing header off each broadcast and hands the identifier and body to
 * MsgwatchEndpoint.sendMessage.
 */
package kd.bos.msgjet.impl;

import kd.bos.msgjet.Constants;
import kd.bos.msgjet.MsgReceiveListener;
import kd.bos.msgjet.channel.SubPubHeartbeat;
import kd.bos.msgjet.websocket.tomcat.MsgwatchEndpoint;

/**
 * 把集群广播推送给本节点的 WebSocket 会话。
 * 消息形如 {@code identifytype:<标识>\n<正文>} 时只推给该标识的会话，否则整条推给所有会话
 */
public class MsgReceiveImpl implements MsgReceiveListener {

    @Override
    public void recive(String msg) {
        if (msg == null || SubPubHeartbeat.isHeartbeat(msg)) {
            return;
        }
        String identifyId = null;
        String text = msg;
        int lineEnd = msg.indexOf('\n');
        // With prefix P, "Pabc\nhello" gives identifyId "abc" and text "hello"; with another start
        // or no newline, identifyId stays null and the whole message is sent.
        if (msg.startsWith(Constants.IDENTIFY_TYPE) && lineEnd > 0) {
            identifyId = msg.substring(Constants.IDENTIFY_TYPE.length(), lineEnd);
            text = msg.substring(lineEnd + 1);
        }
        MsgwatchEndpoint.sendMessage(identifyId, text);
    }
}
