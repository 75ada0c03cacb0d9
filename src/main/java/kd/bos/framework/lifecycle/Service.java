/*
 * Contract for a platform service that the lifecycle code starts, stops and polls for readiness.
 */
package kd.bos.framework.lifecycle;

import kd.sdk.annotation.SdkPublic;

/**
 * Service接口 平台底层服务的基础接口
 */
@SdkPublic
public interface Service {

	public String getName();

	public void start();

	public void stop();

	public boolean isStarted();

}
