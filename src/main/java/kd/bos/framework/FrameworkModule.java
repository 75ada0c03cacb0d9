/*
 * Declares the framework SDK module and the context, language and tenant packages it covers.
 */
package kd.bos.framework;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

@SdkModule(name = "kd.bos.framework", desc = "系统框架", includePackages = { "kd.bos.context", "kd.bos.lang", "kd.bos.tenant" })
public class FrameworkModule implements Module {

}
