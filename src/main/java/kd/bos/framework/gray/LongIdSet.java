/*
 * Set of long ids, such as user ids, that can be counted, probed and serialized to a string.
 */
package kd.bos.framework.gray;

import java.io.IOException;
import java.util.Set;

public interface LongIdSet {
    public Set<Long> getAll();

    public void add(long user);

    public boolean exist(long user);

    public long count();

    public String toSeriablizeString() throws IOException;
}
