/*
 * Serializable mutable holder for tenant attributes whose equality and hash depend only on the id.
 */
package kd.bos.tenant;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

/**
 * 租户信息：标识、名称、创建时间和各产品创建时的版本
 */
public class TenantInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private Long createTime;
    /**
     * Holds the caller's map reference as given; for serialization its values must be serializable
     * too.
     */
    private Map<String, ?> createVersion;

    public TenantInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** 创建时间，毫秒；未知时为 null */
    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    /** 产品编码到创建时版本号的映射 */
    public Map<String, ?> getCreateVersion() {
        return createVersion;
    }

    public void setCreateVersion(Map<String, ?> createVersion) {
        this.createVersion = createVersion;
    }

    @Override
    public int hashCode() {
        // Two instances with the same id are equal whatever their names, and two null ids are
        // equal; the id must not change while an instance sits in a hash-based collection.
        return Objects.hashCode(id);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TenantInfo && Objects.equals(id, ((TenantInfo) obj).id);
    }

    @Override
    public String toString() {
        // Omits createTime and createVersion.
        return "TenantInfo[id=" + id + ", name=" + name + "]";
    }
}
