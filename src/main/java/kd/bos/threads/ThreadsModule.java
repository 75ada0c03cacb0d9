/*
 * Declares the SDK module named kd.bos.threads, with no members.
 */
package kd.bos.threads;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

@SdkModule(name = "kd.bos.threads", desc = "后台线程服务")
public class ThreadsModule implements Module {

}
