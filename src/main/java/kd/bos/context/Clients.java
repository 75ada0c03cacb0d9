/*
 * Defines public string constants that name the kinds of client a request can come from. The class
 * has no behaviour, and each constant's exact text, including its letter case, is the value
 * callers receive.
 */
package kd.bos.context;

public class Clients {

    public static final String WEB = "web";

    public static final String WEBSERVICE = "webservice";

    public static final String API = "api";

    public static final String MOBILE = "mobile";

    public static final String BATCH = "batch";

    public static final String WORKFLOW = "workflow";

    public static final String CHAT = "chat";

    public static final String TRIPSI = "TRIPSI";

    public static final String MQ = "MQ";

    public static final String MSERVICE_SDK = "MserviceSDK";

}
