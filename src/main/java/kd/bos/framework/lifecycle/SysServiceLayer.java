/*
 * Extension contract through which a layer supplies its system services, optional service items
 * and startup settings; loadServiceItem supplies none by default.
 */
package kd.bos.framework.lifecycle;

public interface SysServiceLayer {
	public Service[] loadService();

	public String getWebReousrceXmlPath();

	public boolean isRegisterDefaultInterface();

	public boolean isNeedDebugModel();

	public boolean isMicroKernel();

	public String getConfigureClassName();

	public default ServiceItem[] loadServiceItem() {
		return null;
	}
}
