/*
 * Combines the registered layer extensions, looked up by name, in layer order: a fixed
 * micro-kernel layer first, then the layer named by the application.layer.name property, which
 * defaults to cosmicLayer. The two loaders gather results from every layer that exists, bottom
 * first. Each setting getter asks the top layer first and returns the first answer it gets,
 * falling back to a fixed default. Failures on a layer are logged at info level and that layer is
 * skipped.
 */
package kd.bos.framework.lifecycle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.extension.ExtensionFactory;
import kd.bos.util.SafeLogUtils;

public class SysServiceLayerManager {
	/**
	 * Index 0 is the bottom layer; the getters loop from the end, so the application layer
	 * overrides the micro kernel.
	 */
	public static final String[] LEVEL = { "microKernelLayer",
			System.getProperty("application.layer.name", "cosmicLayer") };

	private static ExtensionFactory<SysServiceLayer> lookupFactory = ExtensionFactory
			.getExtensionFacotry(SysServiceLayer.class);

	public static Service[] loadService() {
		List<Service> services = new ArrayList<Service>(2);
		for (int i = 0; i < LEVEL.length; i++) {
			try {
				if (lookupFactory.existsExtension(LEVEL[i])) {
					// If a layer returns null, Arrays.asList throws a NullPointerException; it is
					// caught below, and that layer adds no services.
					services.addAll(Arrays.asList(lookupFactory.getExtension(LEVEL[i]).loadService()));
				}
			} catch (Exception e) {
				SafeLogUtils.info(SysServiceLayer.class, LEVEL[i] + " not load service", e);
			}
		}
		return services.toArray(new Service[services.size()]);
	}

	public static ServiceItem[] loadServiceItem() {
		List<ServiceItem> services = new ArrayList<ServiceItem>(2);
		for (int i = 0; i < LEVEL.length; i++) {
			try {
				if (lookupFactory.existsExtension(LEVEL[i])) {
					ServiceItem[] items = lookupFactory.getExtension(LEVEL[i]).loadServiceItem();
					// Unlike loadService, a null result is skipped explicitly; the returned array
					// is never null but may be empty.
					if (items != null) {
						services.addAll(Arrays.asList(items));
					}
				}
			} catch (Exception e) {
				SafeLogUtils.info(SysServiceLayer.class, LEVEL[i] + " not load service", e);
			}
		}
		return services.toArray(new ServiceItem[services.size()]);
	}

	public static String getWebReousrceXmlPath() {
		// A layer whose getter throws is logged and skipped, and the next lower layer is asked;
		// the other getters below work the same way.
		for (int i = LEVEL.length - 1; i >= 0; i--) {
			try {
				if (lookupFactory.existsExtension(LEVEL[i])) {
					return lookupFactory.getExtension(LEVEL[i]).getWebReousrceXmlPath();
				}
			} catch (Exception e) {
				SafeLogUtils.info(SysServiceLayer.class, LEVEL[i] + " not load service", e);
			}
		}
		return null;
	}

	public static boolean isRegisterDefaultInterface() {
		for (int i = LEVEL.length - 1; i >= 0; i--) {
			try {
				if (lookupFactory.existsExtension(LEVEL[i])) {
					return lookupFactory.getExtension(LEVEL[i]).isRegisterDefaultInterface();
				}
			} catch (Exception e) {
				SafeLogUtils.info(SysServiceLayer.class, LEVEL[i] + " not load service", e);
			}
		}
		return false;
	}

	/**
	 * 是否需要debug模式
	 */
	public static boolean isNeedDebugModel() {
		for (int i = LEVEL.length - 1; i >= 0; i--) {
			try {
				if (lookupFactory.existsExtension(LEVEL[i])) {
					return lookupFactory.getExtension(LEVEL[i]).isNeedDebugModel();
				}
			} catch (Exception e) {
				SafeLogUtils.info(SysServiceLayer.class, LEVEL[i] + " not load service", e);
			}
		}
		return false;
	}

	public static boolean isMicroKernel() {
		for (int i = LEVEL.length - 1; i >= 0; i--) {
			try {
				if (lookupFactory.existsExtension(LEVEL[i])) {
					return lookupFactory.getExtension(LEVEL[i]).isMicroKernel();
				}
			} catch (Exception e) {
				SafeLogUtils.info(SysServiceLayer.class, LEVEL[i] + " not load service", e);
			}
		}
		// 默认为微内核
		return true;
	}

	public static String getConfigureClassName() {
		for (int i = LEVEL.length - 1; i >= 0; i--) {
			try {
				if (lookupFactory.existsExtension(LEVEL[i])) {
					return lookupFactory.getExtension(LEVEL[i]).getConfigureClassName();
				}
			} catch (Exception e) {
				SafeLogUtils.info(SysServiceLayer.class, LEVEL[i] + " not load service", e);
			}
		}
		// Used only when no layer supplies a configure class name.
		return "kd.bos.config.client.impl.ConfigurationFactoryNew";
	}
}
