/*
 * Parses one service-list entry into its implementation class and dependency names, and holds the
 * dependency links and runtime state used while services start. parents and children are mutable
 * lists that the caller fills in; isAllInputFinished lets a starter wait until every parent is
 * marked started.
 */
package kd.bos.framework.lifecycle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * bos.lifecycle.servicelist 中的一项：{@code 名字=实现类 [depends=名字1,名字2]}，带依赖关系与启动状态
 */
public class ServiceItem {

    private final String name;
    private final String className;
    private final String[] depends;
    private final List<ServiceItem> children = new ArrayList<>();
    private final List<ServiceItem> parents = new ArrayList<>();
    /**
     * volatile so state set by one starting thread is visible to the threads checking it.
     */
    private volatile Service instance;
    private volatile boolean started;
    private volatile boolean disable;

    public ServiceItem(String name, String value) {
        this.name = name;
        // Example: "a.B depends=x, y" gives class "a.B" and depends [x, y]; "a.B" alone or "a.B
        // depends=" gives null. Whitespace is required before the word depends.
        String[] parts = value.trim().split("\\s+depends\\s*=\\s*", 2);
        this.className = parts[0].trim();
        this.depends = parts.length > 1 && !parts[1].trim().isEmpty() ? parts[1].trim().split("\\s*,\\s*") : null;
    }

    public String getName() {
        return name;
    }

    public String getClassName() {
        return className;
    }

    /**
     * 没有依赖时为 null
     */
    public String[] getDepends() {
        return depends;
    }

    public List<ServiceItem> getChildren() {
        return children;
    }

    public List<ServiceItem> getParents() {
        return parents;
    }

    public Service getInstance() {
        return instance;
    }

    public void setInstance(Service instance) {
        this.instance = instance;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    /**
     * 所有依赖项都已标记启动
     */
    public boolean isAllInputFinished() {
        // An item without parents counts as ready at once.
        for (ServiceItem parent : parents) {
            if (!parent.started) {
                return false;
            }
        }
        return true;
    }

    public boolean isDisable() {
        return disable;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    @Override
    public String toString() {
        return name + "(" + className + (depends == null ? "" : " depends=" + Arrays.toString(depends)) + ")";
    }
}
