/*
 * Routes messages through the MQ module by reflection. send asks kd.bos.mq.WebsocketUtils to
 * broadcast the text together with this class's name and the method name "consumer". The static
 * consumer then receives each text, drops heartbeats and passes the rest to reciver.
 */
package kd.bos.msgjet.channel.mq;

import java.lang.reflect.Method;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.channel.Channel;
import kd.bos.msgjet.channel.SubPubHeartbeat;
import kd.bos.util.StringUtils;

public class MQAdaptChannel implements Channel{

    private static final Log log = LogFactory.getLog(MQAdaptChannel.class);
    
    /**
     * CONSUMER_CLASS and CONSUMER_METHOD tell the MQ module what to call back, so renaming this
     * class or its consumer method breaks delivery.
     */
    public static final String CONSUMER_CLASS = MQAdaptChannel.class.getName();
    
    public static final String CONSUMER_METHOD = "consumer";

    private static Channel instance = new MQAdaptChannel();
    
    public static Channel getInstance() {
        return instance;
    }
    
    @Override
    public void send(String msg) {
        // Null or empty messages are dropped without broadcasting.
        if(StringUtils.isEmpty(msg)) {
            return;
        }
        try {
            Class<?> clz = Class.forName("kd.bos.mq.WebsocketUtils");
            // broadcastMessage is looked up with three String parameters; any reflection or
            // broadcast failure becomes a KDException.
            Method m = clz.getMethod("broadcastMessage",new Class[] {String.class,String.class,String.class});
            m.invoke(null,CONSUMER_CLASS,CONSUMER_METHOD,msg);
            
        }catch(Exception e) {
            throw new KDException(BosErrorCode.jmsmqException, "JMS: get session error", e);
        }
        

    }

    @Override
    public void registerCustomer() {
        // The MQ module consumes the broadcast on this node and calls consumer back by name.
        try {
            Class.forName("kd.bos.mq.WebsocketUtils").getMethod("subscribe").invoke(null);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.jmsmqException, "MQ: subscribe error", e);
        }
        log.info("MQ Adapt Channel: subscribed to the MQ broadcast, consumer is called for each message.");
    }
    
    public static void consumer(String message) {
        if(SubPubHeartbeat.isHeartbeat(message)) {
            return;
        }
        reciver.recive(message);
    }

}
