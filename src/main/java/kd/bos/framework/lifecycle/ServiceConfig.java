/*
 * Parses the bos.lifecycle.servicelist setting into a dependency tree of service items. Each
 * property name becomes an item built from its value. Items whose dependencies name known items
 * are hung under those parents, and the rest become roots. A dependency loop ends the process.
 * Each root's class is then instantiated and checked, and an item that can't be made into a
 * Service is disabled together with all its descendants. Only the roots that pass are returned.
 */
package kd.bos.framework.lifecycle;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.config.client.ConfigurationFactory;
import kd.bos.context.OperationContextCreator;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * bos.lifecycle.servicelist 配置解析类
 */
public class ServiceConfig {

	private static Log log = LogFactory.getLog(ServiceConfig.class);

	private static String configKey = "bos.lifecycle.servicelist";

	/**
	 * Parsed during class initialisation, so the setting is read once; the result is null when the
	 * key is absent.
	 */
	private static ServiceItem[] serviceItems = parse();

	public static ServiceItem[] getServerItems() {
		return serviceItems;
	}

	private static ServiceItem[] parse() {
		String content = ConfigurationFactory.getGlobalConfiguration().getProperty(configKey);
		if (content == null) {
			return null;
		}

		log.info("bos.lifecycle.servicelist配置值为： " + content);

		return parseIni(content);
	}

	private static ServiceItem[] parseIni(final String content) {

		OperationContextCreator.getOrCreateForBos();

		Properties props = new Properties();
		try {
			props.load(new StringReader(content));
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.configParseException, configKey);
		}

		// Properties is a hash table, so this order is Properties' iteration order, not the
		// text's; a repeated name keeps only its last value.
		Map<String, ServiceItem> map = new LinkedHashMap<String, ServiceItem>(props.size());
		for (Map.Entry<Object, Object> entry : props.entrySet()) {
			String name = (String) entry.getKey();
			String value = (String) entry.getValue();
			// Entries with a blank name or a blank value are dropped.
			if (name == null || name.trim().length() == 0 || value == null || value.trim().length() == 0) {
				continue;
			}
			name = name.trim();
			value = value.trim();
			ServiceItem item = new ServiceItem(name, value);
			map.put(name, item);
		}

		ArrayList<ServiceItem> list = new ArrayList<ServiceItem>();
		for (Map.Entry<String, ServiceItem> entry : map.entrySet()) {
			ServiceItem item = entry.getValue();
			if (item.getDepends() == null) {
				list.add(item);
			} else {
				// Unknown dependency names are ignored, and an item becomes a root only when none
				// of its dependencies are known. With depends {a, x} and only a defined, the item
				// hangs under a alone.
				boolean found = false;
				for (String depend : item.getDepends()) {
					ServiceItem parent = map.get(depend);
					if (parent == null) {
						continue;
					}
					found = true;
					parent.getChildren().add(item);
					item.getParents().add(parent);
				}
				if (!found) {
					list.add(item);
				}
			}
		}

		for (Map.Entry<String, ServiceItem> entry : map.entrySet()) {
			ServiceItem item = entry.getValue();
			for (ServiceItem parent : item.getParents()) {
				checkDeadLoop(parent, item, new HashSet<ServiceItem>());
			}
		}

		ArrayList<ServiceItem> startableRoots = new ArrayList<ServiceItem>();
		for (ServiceItem item : list) {
			// A root that fails its check is left out and so is never started.
			if (check(item)) {
				startableRoots.add(item);
			}
		}
		return startableRoots.toArray(new ServiceItem[startableRoots.size()]);
	}

	/**
	 * Climbs from parent through every ancestor looking for item by name; meeting it means the
	 * item depends on itself, and the process exits after a 30 second pause. Example: a depends on
	 * b and b on a; checking a's parent b climbs to a and exits.
	 */
	private static void checkDeadLoop(final ServiceItem parent, final ServiceItem item, final Set<ServiceItem> walked) {
		if (parent.getName().equals(item.getName())) {
			log.error("servicelist dead loop on service " + item.getName());
			try {
				Thread.sleep(30000);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			System.exit(0);
		}
		// Each ancestor is walked once: a second visit finds nothing new, and around a loop that
		// item is not on it would never end. Such a loop is found when its own items are checked.
		if (!walked.add(parent)) {
			return;
		}
		for (ServiceItem pparent : parent.getParents()) {
			checkDeadLoop(pparent, item, walked);
		}
	}

	/**
	 * Creates the item's class with its no-arg constructor. If the result is a Service, each child
	 * is checked the same way before the instance is stored, and a failing child disables only its
	 * own subtree. Any other outcome falls through and disables this item and its descendants.
	 */
	private static boolean check(final ServiceItem item) {
		try {
			Class<?> clazz = Class.forName(item.getClassName());
			Object instance = clazz.newInstance();
			if (instance instanceof Service) {
				for (ServiceItem child : item.getChildren()) {
					check(child);
				}
				item.setInstance((Service)instance);
				return true;
			} else {
				log.error(item.getClassName() + " doesn't implement Service interface.");
			}
		} catch (Exception t) {
			log.error(item.getClassName() + " can't be instanced.", t);
		}
		
		log.error("Service " + item.getName() + " can't start, all descendants can't start also.");
		for (ServiceItem child : item.getChildren()) {
			setDisableCascade(child, item.getName());
		}
		item.setDisable(true);
		return false;
	}

	/**
	 * Disables the whole subtree and names the failed ancestor in each log line; startService
	 * skips these items.
	 */
	private static void setDisableCascade(final ServiceItem item, final String name) {
		item.setDisable(true);
		log.error("Service " + item.getName() + " can't start because it depends on " + name
				+ ", which can't start.");
		for (ServiceItem child : item.getChildren()) {
			setDisableCascade(child, name);
		}
	}
}
